package com.taldaro.sounds;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsBothListsAndTheBuiltInList() {
        TestSupport.host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        RecyclerView downloads = activity.findViewById(R.id.theirresonategiraffes);
        assertNotNull(results);
        assertNotNull(downloads);
        assertNotNull(activity.findViewById(R.id.fluctuationdamagebrought));
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() > 0);
        System.out.println("rows: " + results.getAdapter().getItemCount());
    }
}
