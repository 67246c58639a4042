/*
 * Checks a cold start of MainActivity in restricted mode. Both lists and the progress view exist,
 * the sync stored the expected answer under its resource-named preference key, and the results
 * hold exactly the built-in titles.
 */
package com.taldaro.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Both lists and the progress bar are there, the settings sync ran (in restricted mode it
     * keeps the built-in answer) and the results show the built-in list, not catalogue rows.
     */
    @Test
    public void startShowsBothListsAndTheBuiltInList() throws Exception {
        Context context = TestSupport.restricted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        assertNotNull(activity.findViewById(R.id.theirresonategiraffes));
        assertNotNull(activity.findViewById(R.id.fluctuationdamagebrought));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String answer = LocalizedStrings.resolve(context, R.string.WippenModuleServesNave);
        // Waits for both asynchronous outcomes: the stored answer and the first rows.
        TestSupport.waitFor(() -> prefs.contains(answer) && results.getAdapter().getItemCount() > 0);
        // Both the preference key and the expected answer come from string resources, so they are
        // compared after resolving.
        assertEquals(LocalizedStrings.resolve(context, R.string.GroupOutfittedAlfredCrosshandMoment), prefs.getString(answer, null));
        SearchResultsFragment.ItemAdapter adapter = (SearchResultsFragment.ItemAdapter) results.getAdapter();
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        assertEquals(TestSupport.builtInTitles(context), titles);
        // Equal sizes mean no title appears twice in the adapter.
        assertEquals(titles.size(), adapter.getItemCount());
        // At least one row has been laid out as a child view, not only counted by the adapter.
        assertTrue(results.getChildCount() > 0);
    }
}
