/*
 * Robolectric tests of playback started from MainActivity's search results and downloads list.
 * Each test drives the screen until it starts PlaybackService, then runPlayer builds that service
 * with the same intent and calls onStartCommand, since Robolectric only records started services.
 * Assertions read the static PlaybackService.player and playlist. Searches ask TestSupport's
 * server for "blue"; the downloads list reuses DownloadsListTest's helpers. releasePlayer stops
 * playback after each test so the static player does not carry into the next one.
 */
package com.taldaro.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The preview button in each result row; its text switches between a start and a stop string.
     */
    private static final int START = R.id.manipulatedvoicingshop;

    @After
    public void releasePlayer() {
        PlaybackService.stopPlayback();
    }

    /** Runs the player service with the intent the screen sent, until the player has its queue. */
    private static void runPlayer(MainActivity activity) {
        Intent sent = shadowOf(activity).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), sent.getComponent().getClassName());
        // Runs the service by hand with the exact intent the screen sent, as start id 1.
        Robolectric.buildService(PlaybackService.class, sent).create().get().onStartCommand(sent, 0, 1);
        // The player gets its queue asynchronously, so this waits until it exists and holds at
        // least one item.
        TestSupport.waitFor(() -> PlaybackService.player != null && PlaybackService.player.getMediaItemCount() > 0);
    }

    private static String current() {
        return PlaybackService.player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static RecyclerView.ViewHolder result(MainActivity activity, int position) {
        // Idle first so the result rows are laid out and have view holders.
        TestSupport.idle(50);
        return ((RecyclerView) activity.findViewById(R.id.fullintegralakaspringshopkins)).findViewHolderForAdapterPosition(position);
    }

    /** The results of "blue", searched behind the licence check. */
    private static MainActivity search() throws Exception {
        TestSupport.server();
        TestSupport.behindCheck();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue")).setup().get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        // More than one result is needed because the tests use position 1.
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() > 1);
        return activity;
    }

    /** Previews the second result of "blue" (t09, the second most viewed). */
    private static MainActivity preview() throws Exception {
        String base = TestSupport.server().base();
        MainActivity activity = search();
        result(activity, 1).itemView.findViewById(START).performClick();
        runPlayer(activity);
        // The preview streams the result's media from the server: base plus /media/t09.m4a.
        assertEquals(base + "/media/t09.m4a", current());
        return activity;
    }

    @Test
    public void previewPlaysTheResultsStream() throws Exception {
        preview();
        assertTrue(PlaybackService.player.getPlayWhenReady());
    }

    @Test
    public void secondTapStopsThePreview() throws Exception {
        MainActivity activity = preview();
        String stop = LocalizedStrings.resolve(activity, R.string.JstorRailWiktionaryConcerts);
        // While the preview plays, its button shows the stop text.
        assertEquals(stop, ((TextView) result(activity, 1).itemView.findViewById(START)).getText().toString());
        result(activity, 1).itemView.findViewById(START).performClick();
        // The second tap pauses rather than releasing the player, and the button goes back to the
        // start text.
        assertFalse(PlaybackService.player.getPlayWhenReady());
        assertEquals(LocalizedStrings.resolve(activity, R.string.PeopleSimilarWindmillsUltimatelySurvey),
                ((TextView) result(activity, 1).itemView.findViewById(START)).getText().toString());
    }

    @Test
    public void aPreviewThatCannotStartGivesItsRowBack() throws Exception {
        MainActivity activity = search();
        String start = LocalizedStrings.resolve(activity, R.string.PeopleSimilarWindmillsUltimatelySurvey);
        // With the server down the stream cannot load; the row's button must return to the start
        // text. finally restarts the server for later tests.
        TestSupport.stopServer();
        try {
            result(activity, 1).itemView.findViewById(START).performClick();
            Intent sent = shadowOf(activity).getNextStartedService();
            Robolectric.buildService(PlaybackService.class, sent).create().get().onStartCommand(sent, 0, 1);
            TestSupport.waitFor(() -> start.equals(((TextView) result(activity, 1).itemView.findViewById(START)).getText().toString()));
        } finally {
            TestSupport.server();
        }
    }

    /** Newest first: finished audio Last, a finished video, finished audio Middle and First, queued t02. */
    private static MainActivity downloads(Context c) throws Exception {
        DownloadsListTest.store(c, "t01", "First", 100, DownloadsListTest.file(c, "first.wav"));
        DownloadsListTest.store(c, "t05", "Middle", 100, DownloadsListTest.file(c, "middle.wav"));
        // Built by hand because store sets only audio fields.
        DownloadItem video = new DownloadItem("t04");
        video.isVideo = true;
        video.progress = 100;
        video.videoPath = DownloadsListTest.file(c, "clip.mp4");
        DownloadsDatabase.getInstance(c).addItem(video);
        DownloadsListTest.store(c, "t02", "Queued", 40, null);
        DownloadsListTest.store(c, "t03", "Last", 100, DownloadsListTest.file(c, "last.wav"));
        Constants.useBuiltInPlayer = true;
        // Five rows: Last, the video, Middle, First, then Queued.
        return DownloadsListTest.start(5);
    }

    @Test
    public void aDownloadPlaysFromItsIndexAmongTheFinishedAudio() throws Exception {
        TestSupport.server();
        Context c = TestSupport.behindCheck();
        MainActivity activity = downloads(c);
        // Row 2 is Middle; the queue holds only the three finished audio rows (Last, Middle,
        // First), so playback starts at index 1.
        DownloadsListTest.row(activity, 2).performClick();
        runPlayer(activity);
        assertEquals(3, PlaybackService.player.getMediaItemCount());
        assertEquals(1, PlaybackService.player.getCurrentWindowIndex());
        assertTrue(current().endsWith("middle.wav"));
    }

    @Test
    public void deletingAFileRemovesItFromThePlayer() throws Exception {
        TestSupport.server();
        Context c = TestSupport.behindCheck();
        MainActivity activity = downloads(c);
        // Row 0 is Last, so the queue is Last, Middle, First from index 0.
        DownloadsListTest.row(activity, 0).performClick();
        runPlayer(activity);
        // Row 2 is Middle; deleting it leaves Last and First, so t01 with first.wav moves to index
        // 1 in both playlist and player.
        DownloadsListTest.delete(activity, 2);
        DownloadsListTest.yes();
        assertEquals(2, PlaybackService.playlist.size());
        assertEquals("t01", PlaybackService.playlist.get(1).id);
        assertEquals(2, PlaybackService.player.getMediaItemCount());
        assertTrue(PlaybackService.player.getMediaItemAt(1).playbackProperties.uri.toString().endsWith("first.wav"));
    }
}
