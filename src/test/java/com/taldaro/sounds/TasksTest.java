/*
 * Drives MainActivity under Robolectric through menu items and intents, and runs VersionCheckTask,
 * SoundLinkTask and SongMatch directly, asserting on the texts of the dialogs shown or on callback
 * values. The tests share TestSupport's static server on port 18765, and launch resets its
 * settings to "quiet" and puts the app past the licence check before the activity is built.
 * Background results arrive only while the main looper is idled, so every wait goes through
 * TestSupport.waitFor or idle. nextDialog is given the dialog shown before so it never reads a
 * stale one, and withPages swaps the server for a fixed page map on the same port, restoring it
 * afterwards.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The update dialog and the tasks started from the app, each showing its result.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /**
     * MainActivity behind the licence check, its settings sync answering with no notice.
     */
    private static MainActivity launch(Intent intent) throws Exception {
        TestSupport.server().useSettings("quiet");
        TestSupport.behindCheck();
        // setup() runs the activity through create, start and resume, so it is visible when
        // returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Waits for a dialog other than the given one to show, and returns its texts.
     */
    private static String nextDialog(Dialog previous) {
        // Both calls re-read the latest dialog on every loop; with previous null, any showing
        // dialog ends the wait, and waitFor fails after 30 seconds.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return TestSupport.dialogText();
    }

    /**
     * Runs the check against a plain server on the stand-in's port that answers the given paths
     * (404 for the others), then starts the stand-in again.
     */
    private static void withPages(Map<String, String> pages, Runnable check) throws Exception {
        // The shared server holds port 18765, so it has to be stopped first or binding the same
        // address here would throw a BindException.
        TestSupport.stopServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            // An unknown path gives an empty body and a 404, e.g. "/app/version" mapped to "-2"
            // gives a 200 with a 2-byte body, while "/other" gives a 404.
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            check.run();
        } finally {
            // The finally block means a failing check still frees the port and starts the shared
            // server again, so later tests find it.
            server.stop(0);
            TestSupport.server();
        }
    }

    @Test
    public void updateDialogShowsTheChangesTheNewVersionAndChecksForOne() throws Exception {
        // Unlike launch, the default settings are kept here, which is what leaves a new version
        // pending for the wait below.
        TestSupport.server();
        TestSupport.behindCheck();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> activity.isNewVersionPending());
        // Kept so nextDialog waits for the dialog opened by menu item 1 rather than returning this
        // notice.
        Dialog notice = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(1);
        String text = nextDialog(notice);
        // dialogText joins every visible non-empty TextView with " | ", so the header comes first
        // and the newest version row follows.
        assertTrue(text, text.startsWith("Changes in this version: | "));
        assertTrue(text, text.contains("Sounds 1.86: steadier downloads | See what is new | "));
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout content = update.findViewById(R.id.distortionkineticvibration);
        // Three versions, the newest open with its two changes.
        assertEquals(5, ((RecyclerView) content.getChildAt(1)).getAdapter().getItemCount());

        // idle(50) runs the main looper for about 50 ms so the work posted by the click is done
        // before the pending flag is read.
        update.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idle(50);
        assertFalse(activity.isNewVersionPending());
        shadowOf(activity).clickMenuItem(1);
        nextDialog(update);
        content = ShadowDialog.getLatestDialog().findViewById(R.id.distortionkineticvibration);
        // The check button is expected as the last child of the content layout.
        Button check = (Button) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Check for updates", check.getText().toString());
        check.performClick();
        // The new text is set only after the check finishes in the background and posts back,
        // hence the wait instead of a direct assert.
        TestSupport.waitFor(() -> check.getText().toString().equals("Get the new version"));
    }

    @Test
    public void versionCheckWantsANewerVersionAndMinusTwoBlocks() throws Exception {
        Context context = TestSupport.host();
        // A one-element array lets the anonymous callback store its result; null means no result
        // yet.
        Boolean[] found = {null};
        VersionCheckTask.VersionCallback callback = new VersionCheckTask.VersionCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean upToDate) {
                found[0] = upToDate;
            }
        };
        // Only "/app/version" answers, with "-2"; the check must report not up to date and store
        // version_blocked as true.
        withPages(Map.of("/app/version", "-2"), () -> {
            new VersionCheckTask(context, callback).execute();
            TestSupport.waitFor(() -> found[0] != null);
        });
        assertFalse(found[0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("version_blocked", false));

        // With the shared server back under quiet settings, the answer is again false, and the key
        // is removed rather than set to false, as contains checks.
        TestSupport.server().useSettings("quiet");
        found[0] = null;
        new VersionCheckTask(context, callback).execute();
        TestSupport.waitFor(() -> found[0] != null);
        assertFalse(found[0]);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("version_blocked"));

        // A screen destroyed while the check runs (its reference cleared) gives false too.
        found[0] = null;
        VersionCheckTask orphan = new VersionCheckTask(context, callback);
        // The private WeakReference is reached by reflection and cleared, which makes the task run
        // as if its context had been collected.
        java.lang.reflect.Field contextRef = VersionCheckTask.class.getDeclaredField("contextRef");
        contextRef.setAccessible(true);
        ((java.lang.ref.WeakReference<?>) contextRef.get(orphan)).clear();
        orphan.execute();
        TestSupport.waitFor(() -> found[0] != null);
        assertFalse(found[0]);
    }

    @Test
    public void statusCheckShowsWhetherTheServerAnswers() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).clickMenuItem(2);
        // Null accepts any showing dialog, since no dialog was opened before in this test.
        assertEquals("Server status | The server answers. | OK | ", nextDialog(null));
        Dialog answered = ShadowDialog.getLatestDialog();
        // With the server stopped the same menu item must report no answer; the finally block
        // starts it again.
        TestSupport.stopServer();
        try {
            shadowOf(activity).clickMenuItem(2);
            assertEquals("Server status | The server does not answer. | OK | ", nextDialog(answered));
        } finally {
            TestSupport.server();
        }
    }

    @Test
    public void reportIsPostedAndTheServersAnswerShown() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The count before sending gives the new report's index, e.g. with two stored reports the
        // dialog reads "ok 3 (6 fields)" and the new report sits at index 2.
        int before = TestSupport.server().reports().size();
        shadowOf(activity).clickMenuItem(3);
        String text = nextDialog(null);
        assertEquals("Send report | ok " + (before + 1) + " (6 fields) | OK | ", text);
        Map<String, String> report = TestSupport.server().reports().get(before);
        assertEquals("185", report.get("app_version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), report.get("os"));
        assertEquals(activity.getPackageName(), report.get("package"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, report.get("phone"));
    }

    @Test
    public void thumbnailClickLooksTheTrackUp() throws Exception {
        // A search intent with the query "blue" makes the activity fill the results list from the
        // server.
        MainActivity activity = launch(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue"));
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() > 0);
        // The first row's holder exists only once the adapter has items, which the wait above
        // ensures.
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.womenfazioliwikiquote).performClick();
        assertEquals("Aria Blue | Morning Light | OK | ", nextDialog(null));
    }

    @Test
    public void songMatchWantsEveryTokenOfTheEntryInTheName() throws Exception {
        // Starts the shared server with its default settings before the lookups below reach it.
        TestSupport.server();
        // Two entries come back; neither has all its title words in the name.
        assertNull(new SongMatch("Night Owls", null).getTitle());
        // A title of two words or fewer also needs its artist in the name.
        assertNull(new SongMatch("Moonlight Sonata", null).getTitle());
        SongMatch match = new SongMatch("Moonlight Sonata", "Clara Weiss");
        assertEquals("Clara Weiss", match.getTitle());
        assertEquals("Moonlight Sonata", match.getUrl());
        // The size argument 300 appears as 300x300 in the thumbnail address.
        assertEquals("http://localhost:18765/thumb/t03.png?size=300x300", match.formatWithIndex(300));
        SongMatch none = new SongMatch("Zzzz", null);
        assertNull(none.getTitle());
        assertFalse(none.isMatched());
    }

    @Test
    public void linkOpenedWithTheAppShowsItsMedia() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:18765/track/t05")));
        assertEquals("Aria Blue - Summer Nights · t05 | http://localhost:18765/media/t05.m4a\nhttp://localhost:18765/media/t05.mp3 | OK | ",
                nextDialog(null));
        Dialog shown = ShadowDialog.getLatestDialog();
        // Called directly on the running activity; passing shown makes nextDialog wait for the new
        // dialog.
        activity.resolveLink("http://localhost:18765/track/nothing");
        assertEquals("http://localhost:18765/track/nothing | This link gives no media. | OK | ", nextDialog(shown));
    }

    @Test
    public void linkFailsOnAPageWithoutPlayerOrAPlaylistWithoutMedia() throws Exception {
        TestSupport.host();
        String[] outcome = {null};
        SoundLinkTask.LinkCallback callback = new SoundLinkTask.LinkCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLink(String url, String title) {
                outcome[0] = url;
            }

            @Override
            public void onFailure() {
                outcome[0] = "failed";
            }
        };
        // "/plain" has no player markup, and "/empty" points at a playlist holding only header
        // lines and no media entries.
        withPages(Map.of("/link//plain", "<html><body>No player here</body></html>",
                "/link//empty", "<div data-playlist=\"/hls/t01.m3u8\" data-id=\"t01\" data-title=\"Tides\"></div>",
                "/hls/t01.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n"), () -> {
            for (String link : new String[]{"http://localhost:18765/plain", "http://localhost:18765/empty"}) {
                // Reset before each link so the wait sees this link's own result and not the
                // previous one.
                outcome[0] = null;
                new SoundLinkTask(callback).execute(link);
                TestSupport.waitFor(() -> outcome[0] != null);
                // The link is the assert message, so a failure names which of the two pages did
                // not fail.
                assertEquals(link, "failed", outcome[0]);
            }
        });
    }
}
