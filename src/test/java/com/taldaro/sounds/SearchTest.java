/*
 * Robolectric tests of the search results. They launch MainActivity with a search or shared-text
 * intent and check its RecyclerView rows and the lists chosen from the menu. They also page
 * through StreamListLoader directly, check the restricted-mode built-in list, reach duration and
 * artist parsing by reflection, and check the no-network dialog after a failed load. Each test
 * first prepares the server and licence state through TestSupport. It then waits with
 * TestSupport.waitFor until the adapter count or the progress view changes, and only then asserts.
 * Loads turns the loader's callbacks into a blocking call that returns one page.
 */
package com.taldaro.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** A typed query fills the rows, scrolling to the end appends the second page. */
    @Test
    public void searchFillsRowsAndScrollingLoadsTheNextPage() throws Exception {
        String base = TestSupport.server().base();
        TestSupport.behindCheck();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue")).setup().get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        // The first page of the "blue" query holds 11 rows, the same count the direct loader gives
        // in pagesEndAfterTheLastPage.
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 11);
        // A matching item count does not mean the rows are laid out yet. The extra idle lets the
        // view holder at position 0 exist; without it findViewHolderForAdapterPosition returns
        // null.
        TestSupport.idle(100);
        View row = results.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Aria Blue - Morning Light", text(row, R.id.romanticornatelybasswood));
        assertEquals("By Aria Blue Official", text(row, R.id.usefulallowedordercomposedboogiewoogie));
        assertEquals("3:34", text(row, R.id.chosentestedinvolve));
        assertEquals("1,520,345", text(row, R.id.pickupampbrandsgauthierwar));
        // The thumbnail address is built on the server's base address, so it is compared with base
        // plus the path rather than a fixed host.
        assertEquals(base + "/thumb/t01.png", item(results, 0).thumbnailUrl);

        // A next page that fails (the server away) leaves scrolling able to ask for it again.
        TestSupport.stopServer();
        // Jumping to the last row and then scrolling far past it is what asks for the next page.
        results.scrollToPosition(10);
        results.scrollBy(0, 10000);
        TestSupport.idle(1000);
        // With the server stopped, the page load fails and appends nothing, so the count stays at
        // 11.
        assertEquals(11, results.getAdapter().getItemCount());
        TestSupport.server();
        // Scrolling up a little and back down brings the list to its end again, so the next page
        // is asked for once more, now with the server running.
        results.scrollBy(0, -50);
        results.scrollBy(0, 10000);
        // The 11 first-page rows plus the 2 second-page rows make 13.
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 13);
        assertEquals("Aria Blue - Morning Light", item(results, 0).title);
        // Position 12 is the last appended row, while position 0 still holds the first page's
        // first row, so the page was appended rather than swapped in.
        assertEquals("Marta Diaz - Cielo Blue", item(results, 12).title);
    }

    /** Text shared at launch or while open, and a predefined list from the menu, replace the rows. */
    @Test
    public void sharedTextAndPredefinedListsFillTheRows() throws Exception {
        TestSupport.server();
        TestSupport.behindCheck();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share("moonlight sonata")).setup();
        MainActivity activity = controller.get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        // The shared text is used as the query and matches exactly one track.
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals("Clara Weiss - Moonlight Sonata", item(results, 0).title);

        // newIntent delivers a second share to the running activity. Its 2 rows replace the
        // earlier single row rather than being added after it.
        controller.newIntent(share("harbor"));
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 2);
        assertEquals("Blue Harbor - Tides", item(results, 0).title);

        // "#jazz" is read from its mapped playlist (jazz tracks by title), not searched as words.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The menu item is found by its displayed title, resolved from the string resource, so
        // neither its id nor its position matters.
        String jazz = LocalizedStrings.resolve(activity, R.string.MonkEvolutionMagneticNdlTechnological);
        for (int i = 0; i < menu.size(); i++)
            if (jazz.equals(menu.getItem(i).getTitle().toString())) activity.onOptionsItemSelected(menu.getItem(i));
        // The playlist's four rows replace the two from the last share.
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() == 4);
        assertEquals("Otis Lane - Blue Monday Blues", item(results, 0).title);
    }

    /** After the last page a continuation loads nothing (no repeated page); a new search starts over. */
    @Test
    public void pagesEndAfterTheLastPage() throws Exception {
        TestSupport.server();
        TestSupport.behindCheck();
        // Loads drives StreamListLoader with no activity or adapter, one blocking call per page.
        Loads loads = new Loads();
        assertEquals(11, loads.load("blue", true).size());
        // A null query with newSearch false asks for the next page of the current search.
        ArrayList<DownloadItem> second = loads.load(null, false);
        // The second page holds exactly the two rows the activity appended in the first test.
        assertEquals(Arrays.asList("Miles Kettle - Blue Train Walk", "Marta Diaz - Cielo Blue"), titles(second));
        assertEquals(20, second.get(0).trackId);
        // Past the last page no page comes back. Loads returns null both when onError fires and
        // when onResult passes null.
        assertNull(loads.load(null, false));
        // A new search for the same query resets paging and returns the full first page again.
        assertEquals(11, loads.load("blue", true).size());
    }

    /** Restricted mode: the built-in list whatever the query, shuffled, and no further pages. */
    @Test
    public void restrictedModeGivesTheBuiltInListShuffled() throws Exception {
        Context context = TestSupport.restricted();
        Loads loads = new Loads();
        Set<List<String>> orders = new HashSet<>();
        // Three loads of one query. Set equality with the built-in titles plus a size of 7 means
        // each title appears exactly once, whatever the query.
        for (int i = 0; i < 3; i++) {
            List<String> titles = titles(loads.load("blue", true));
            assertEquals(TestSupport.builtInTitles(context), new HashSet<>(titles));
            assertEquals(7, titles.size());
            orders.add(titles);
        }
        // At least two of the three orders must differ; three identical orders fail the test.
        assertTrue(orders.size() > 1);
        // Restricted mode offers no continuation page.
        assertNull(loads.load(null, false));
    }

    /** Durations as m:ss, h:mm:ss, d:hh:mm:ss; the artist is the part before the separator, tags removed. */
    @Test
    public void durationsAndArtistsFromTitles() throws Exception {
        TestSupport.server();
        TestSupport.behindCheck();
        Loads loads = new Loads();
        assertEquals("Aria Blue", loads.load("blue", true).get(0).artist);
        // formatDuration is private and static, hence the reflection and the null receiver passed
        // to invoke.
        Method format = StreamListLoader.class.getDeclaredMethod("formatDuration", long.class);
        format.setAccessible(true);
        // Negative seconds give 0:00. 7205 s is 2 h 0 min 5 s, so 2:00:05. 90061 s is one day
        // (86400 s) plus 3661 s, i.e. 1 h 1 min 1 s, so 1:01:01:01.
        assertEquals("0:00", format.invoke(null, -5L));
        assertEquals("0:59", format.invoke(null, 59L));
        assertEquals("2:00:05", format.invoke(null, 7205L));
        assertEquals("1:01:01:01", format.invoke(null, 90061L));
        // extractArtist is an instance method, so it is invoked on the loader held by Loads.
        Method artist = StreamListLoader.class.getDeclaredMethod("extractArtist", String.class);
        artist.setAccessible(true);
        // The artist is the text before a hyphen, en dash, colon or bar, with bracketed tags such
        // as (Official Video) dropped. A title with no separator yields null.
        assertEquals("Nina Vale", artist.invoke(loads.loader, "Nina Vale (Official Video) - Feeling Blue"));
        assertEquals("Sam Reed", artist.invoke(loads.loader, "Sam Reed – Blue Hour [HD]"));
        assertEquals("Ella Stone", artist.invoke(loads.loader, "Ella Stone: Blue Moon Swing"));
        assertEquals("Ivy Moss", artist.invoke(loads.loader, "Ivy Moss | Blue Velvet Road"));
        assertNull(artist.invoke(loads.loader, "Tides (Official Audio)"));
    }

    /** A failed load shows the no-network dialog only when there is no network. */
    @Test
    public void failedLoadShowsTheNoNetworkDialogOnlyOffline() throws Exception {
        String base = TestSupport.server().base();
        TestSupport.behindCheck();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue")).setup().get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() > 0);
        // The fragment is reached through the fragment manager so that search can be called on it
        // directly, without an intent.
        SearchResultsFragment fragment = (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.results);
        View progress = activity.findViewById(R.id.fluctuationdamagebrought);
        // The custom list points at a list the stand-in does not have: it answers 404.
        Constants.catalogueUrl = base + "/playlist?list=gone";
        try {
            fragment.search(Constants.catalogueTitle, activity);
            // The progress view going GONE marks the end of the failed load.
            TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
            // While the emulated network is still connected, the failure opens no no-network
            // dialog.
            assertFalse(noNetworkDialogShown(activity));

            // Clearing the active network info through the ConnectivityManager shadow makes the
            // device look offline for the second attempt.
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            fragment.search(Constants.catalogueTitle, activity);
            TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
            assertTrue(noNetworkDialogShown(activity));
        } finally {
            Constants.catalogueUrl = null;
        }
    }

    /**
     * Scans every dialog shown during the test and matches its message view against the no-network
     * string. A dialog counts only while it is still showing.
     */
    private static boolean noNetworkDialogShown(Context context) {
        String message = LocalizedStrings.resolve(context, R.string.VelocityContainsStressScalingInto);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && view != null && message.contentEquals(view.getText())) return true;
        }
        return false;
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Throws if the id is absent from the row or names a view that is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Relies on the results adapter being SearchResultsFragment.ItemAdapter. Reading items from
     * the adapter does not need the row to be laid out.
     */
    private static DownloadItem item(RecyclerView results, int position) {
        return ((SearchResultsFragment.ItemAdapter) results.getAdapter()).getItem(position);
    }

    private static List<String> titles(List<DownloadItem> items) {
        List<String> titles = new ArrayList<>();
        for (DownloadItem item : items) titles.add(item.title);
        return titles;
    }

    /** Runs StreamListLoader's loads one at a time; a load gives its page, or null when reported as an error. */
    private static class Loads implements TaskCallback {
        /**
         * The loader reports back through this object's TaskCallback methods, which set page and
         * done.
         */
        final StreamListLoader loader = new StreamListLoader(this, org.robolectric.RuntimeEnvironment.getApplication(), false);
        private ArrayList<DownloadItem> page;
        private boolean done;

        ArrayList<DownloadItem> load(String query, boolean newSearch) {
            // Both fields are reset before each start, so a flag or page left by an earlier load
            // can neither end the wait early nor be returned again.
            page = null;
            done = false;
            loader.startSearch(query, newSearch);
            // Blocks until onResult or onError marks the load finished.
            TestSupport.waitFor(() -> done);
            return page;
        }

        @Override
        public void onLoadStarted(boolean newSearch) {
        }

        @Override
        public void onResult(ArrayList<DownloadItem> items, String query) {
            page = items;
            done = true;
        }

        @Override
        public void onListUpdated() {
        }

        /**
         * An error sets only done and leaves page null, which load then returns.
         */
        @Override
        public void onError() {
            done = true;
        }
    }
}
