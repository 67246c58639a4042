/*
 * Robolectric tests that drive MainActivity from a search for "blue" through to finished,
 * cancelled, stopped and deleted downloads. open starts TestSupport's server, builds the screen,
 * waits for results and records the command extra of every download broadcast into commands. A
 * click on a result row only queues a service intent, so each click needs a matching send, which
 * runs that intent in one lazily built service. Tests then wait on the recorded DownloadWorker
 * states and check the DownloadsDatabase record, the bytes of the saved file and the visibility of
 * row views. The server is started again after each test, because failAudio stops it.
 */
package com.taldaro.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads started from a result row, run by the download service, followed by both lists.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Kept so restart can take the first screen through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView results, downloads;
    /**
     * Built from the first sent intent and reused by every later send, so its running tasks carry
     * over between commands.
     */
    private WholenumberAmplifierVirginalLeslieLeather service;
    /**
     * Pre-incremented, so every onStartCommand gets a new id starting at 1.
     */
    private int startId;
    /**
     * Command extras in arrival order; the loops clear them before each round.
     */
    private final List<Integer> commands = new ArrayList<>();

    @Test
    public void audioDownloadEndsAsFileStoreRowAndFinishedRows() throws Exception {
        open();
        button(0, R.id.gravityvoiceproducedsonsreverberate).performClick();
        Intent sent = send();
        // The row's download click sends command 1.
        assertEquals(1, sent.getIntExtra(string(R.string.RavelStephaneHybrid), 0));
        TestSupport.waitFor(() -> commands.contains(DownloadWorker.FINISHED));
        // The first broadcast the receiver records is QUEUED.
        assertEquals(DownloadWorker.QUEUED, (int) commands.get(0));
        // Looked up with 0 here, as in the other audio checks; the video test uses 1.
        DownloadItem stored = DownloadsDatabase.getInstance(activity).findRecord(item(sent).id, 0);
        assertEquals(100, stored.progress);
        File file = new File(stored.audioPath);
        // The file sits directly in the download folder.
        assertEquals(UiUtils.getDownloadPath(activity), file.getParent());
        // The saved bytes must equal what the server serves for this track with the .m4a suffix.
        assertArrayEquals(TestSupport.fetch(media(item(sent), ".m4a")), Files.readAllBytes(file.toPath()));
        // Lets the main thread apply the finishing updates before the views are checked.
        TestSupport.idle(200);
        // The result row now offers the finished file, the downloads row is finished.
        assertEquals(View.VISIBLE, button(0, R.id.popularizedemployedshareaccountsatisfy).getVisibility());
        assertEquals(1, downloads.getAdapter().getItemCount());
        assertEquals(View.GONE, download(0).findViewById(R.id.droppedtimewardtransposing).getVisibility());
        assertEquals(View.GONE, download(0).findViewById(R.id.outadditionevaproficient).getVisibility());
    }

    @Test
    public void videoDownloadTakesTheChosenQuality() throws Exception {
        open();
        // The server's download orders are in place, as after the start's settings sync.
        TestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains(string(R.string.PairsOutPlasticDistortion)));
        button(0, R.id.doinghughcottage).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent sent = send();
        assertEquals(1080, sent.getIntExtra(string(R.string.HughBoogiewoogieQuieterFashion), 0));
        TestSupport.waitFor(() -> commands.contains(DownloadWorker.FINISHED));
        DownloadItem stored = DownloadsDatabase.getInstance(activity).findRecord(item(sent).id, 1);
        assertEquals(100, stored.progress);
        // The chosen quality also picks the served file, here with the -1080p.mp4 suffix.
        assertArrayEquals(TestSupport.fetch(media(item(sent), "-1080p.mp4")), Files.readAllBytes(new File(stored.videoPath).toPath()));
        TestSupport.idle(200);
        assertEquals(View.VISIBLE, button(0, R.id.restingconcertoleftmosttheoretically).getVisibility());
        assertEquals(1, downloads.getAdapter().getItemCount());
        assertEquals(View.GONE, download(0).findViewById(R.id.droppedtimewardtransposing).getVisibility());
    }

    @Test
    public void cancelLeavesNoJobRowOrFile() throws Exception {
        open();
        button(0, R.id.gravityvoiceproducedsonsreverberate).performClick();
        DownloadItem item = item(send());
        // The row's Wait button, shown while the first step still resolves.
        TestSupport.waitFor(() -> button(0, R.id.widerthinreplicaschurches).getVisibility() == View.VISIBLE);
        button(0, R.id.widerthinreplicaschurches).performClick();
        // The Wait button's click sends command 9.
        assertEquals(9, send().getIntExtra(string(R.string.RavelStephaneHybrid), 0));
        TestSupport.waitFor(() -> commands.contains(DownloadWorker.CANCELLED));
        // A long idle, so any late work of the cancelled job has ended before the checks that
        // nothing remains.
        TestSupport.idle(3000);
        assertNull(DownloadsDatabase.getInstance(activity).findRecord(item.id, 0));
        assertEquals(0, downloads.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, button(0, R.id.gravityvoiceproducedsonsreverberate).getVisibility());
        assertEquals(0, new File(UiUtils.getDownloadPath(activity)).list().length);
        assertFalse(commands.contains(DownloadWorker.FINISHED));
    }

    @Test
    public void stopAndPauseEndTheJobWithStartAgain() throws Exception {
        open();
        // Commands 5 and 7 go straight to the service, each on its own row, so the second round
        // starts from a track with no earlier row.
        for (int command : new int[]{5, 7}) {
            commands.clear();
            int row = command == 5 ? 0 : 1;
            button(row, R.id.gravityvoiceproducedsonsreverberate).performClick();
            DownloadItem item = item(send());
            TestSupport.waitFor(() -> commands.contains(DownloadWorker.QUEUED));
            // Sent to the service directly with the item, without going through the screen.
            service.onStartCommand(new Intent(activity, WholenumberAmplifierVirginalLeslieLeather.class)
                    .putExtra(string(R.string.NeedEllingtonsCastingIdentical), item)
                    .putExtra(string(R.string.RavelStephaneHybrid), command), 0, ++startId);
            TestSupport.waitFor(() -> commands.contains(DownloadWorker.STOPPED));
            TestSupport.idle(2000);
            assertFalse(commands.contains(DownloadWorker.FINISHED));
            // Position 0 is the newest downloads row, the one this round just stopped.
            assertEquals(View.VISIBLE, download(0).findViewById(R.id.outadditionevaproficient).getVisibility());
            assertEquals(View.VISIBLE, button(row, R.id.gravityvoiceproducedsonsreverberate).getVisibility());
        }
        // Both stopped rows stay listed.
        assertEquals(2, downloads.getAdapter().getItemCount());
        assertFalse(WholenumberAmplifierVirginalLeslieLeather.hasActiveTasks());
        // Neither stopped job left a file behind.
        assertEquals(0, new File(UiUtils.getDownloadPath(activity)).list().length);
    }

    @Test
    public void deletingAFinishedFileLeavesLaterDownloadsWorking() throws Exception {
        open();
        for (int row : new int[]{0, 1, 2}) {
            if (row == 2) {
                // The first file, its row and its download record are deleted from the downloads list.
                DownloadsListTest.delete(activity, 1);
                DownloadsListTest.yes();
                // The list drops from two rows to one once the deletion lands.
                TestSupport.waitFor(() -> downloads.getAdapter().getItemCount() == 1);
                TestSupport.idle(500);
            }
            commands.clear();
            // Scrolling makes sure the row has a view holder; findViewHolderForAdapterPosition
            // returns null for a row that is not laid out.
            results.scrollToPosition(row);
            TestSupport.idle(50);
            button(row, R.id.gravityvoiceproducedsonsreverberate).performClick();
            DownloadItem item = item(send());
            // The wait ends on either outcome, but the check below still needs progress 100.
            TestSupport.waitFor(() -> commands.contains(DownloadWorker.FINISHED) || commands.contains(DownloadWorker.STOPPED));
            assertEquals(100, DownloadsDatabase.getInstance(activity).findRecord(item.id, 0).progress);
            TestSupport.idle(200);
        }
    }

    @Test
    public void aFailedDownloadIsStillStoppedAfterARestart() throws Exception {
        open();
        failAudio();
        // After the restart the one failed row must still offer Start again.
        restart(1);
        assertEquals(View.VISIBLE, download(0).findViewById(R.id.outadditionevaproficient).getVisibility());
    }

    @Test
    public void aRemovedRowStaysRemovedAfterARestart() throws Exception {
        open();
        // First a finished video download, then a failed audio one, so position 0 below is the
        // failed audio row.
        button(0, R.id.doinghughcottage).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        send();
        TestSupport.waitFor(() -> commands.contains(DownloadWorker.FINISHED));
        failAudio();
        DownloadsListTest.delete(activity, 0);
        // The confirm dialog's message starts with this string.
        assertTrue(DownloadsListTest.message().startsWith(string(R.string.AmplifiesMovingOrganResonance)));
        DownloadsListTest.yes();
        TestSupport.idle(300);
        restart(1);
        TestSupport.idle(300);
        // Only the finished video row is left after the restart, and it shows as finished.
        assertEquals(1, downloads.getAdapter().getItemCount());
        assertEquals(View.GONE, download(0).findViewById(R.id.droppedtimewardtransposing).getVisibility());
    }

    @Test
    public void aCancelledJobEndingLateLeavesTheNewJobOfItsTrack() throws Exception {
        open();
        button(0, R.id.gravityvoiceproducedsonsreverberate).performClick();
        send();
        TestSupport.waitFor(() -> button(0, R.id.widerthinreplicaschurches).getVisibility() == View.VISIBLE);
        button(0, R.id.widerthinreplicaschurches).performClick();
        // This send runs the cancel command.
        send();
        TestSupport.waitFor(() -> commands.contains(DownloadWorker.CANCELLED));
        // Started again while the cancelled job still resolves.
        TestSupport.waitFor(() -> button(0, R.id.gravityvoiceproducedsonsreverberate).getVisibility() == View.VISIBLE);
        button(0, R.id.gravityvoiceproducedsonsreverberate).performClick();
        DownloadItem item = item(send());
        TestSupport.waitFor(() -> commands.contains(DownloadWorker.FINISHED) || commands.contains(DownloadWorker.STOPPED));
        // The cancelled job ending late must not stop the new job of the same track.
        assertFalse(commands.contains(DownloadWorker.STOPPED));
        assertEquals(100, DownloadsDatabase.getInstance(activity).findRecord(item.id, 0).progress);
    }

    /**
     * With the stand-in server away, the audio of the first result ends stopped: the newest
     * downloads row offers Start again.
     */
    private void failAudio() {
        // With the server down the download cannot fetch its media.
        TestSupport.stopServer();
        button(0, R.id.gravityvoiceproducedsonsreverberate).performClick();
        send();
        TestSupport.waitFor(() -> commands.contains(DownloadWorker.STOPPED));
        TestSupport.idle(200);
        assertEquals(View.VISIBLE, download(0).findViewById(R.id.outadditionevaproficient).getVisibility());
    }

    @After
    public void serverBack() throws Exception {
        // Runs after every test, so a test that stopped the server does not leave the next one
        // without it.
        TestSupport.server();
    }

    /**
     * Closes the screen and opens it again on the same store, until its downloads list holds rows.
     */
    private void restart(int rows) {
        // The new screen is built without the search intent and reads the same database and
        // preferences.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloads = activity.findViewById(R.id.theirresonategiraffes);
        // Waits until the downloads list holds exactly the expected number of rows.
        TestSupport.waitFor(() -> downloads.getAdapter().getItemCount() == rows);
        TestSupport.idle(100);
    }

    /**
     * Behind the licence check with storage allowed: the results of a search, and the download
     * broadcasts' commands recorded after the screen has taken each.
     */
    private void open() throws Exception {
        TestSupport.server();
        Context context = TestSupport.behindCheck();
        // Grants storage on the shadow application before the screen is built.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "blue")).setup();
        activity = controller.get();
        results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        downloads = activity.findViewById(R.id.theirresonategiraffes);
        // Waits until more than one result row has loaded, since the tests click several rows.
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() > 1);
        // Registered only after the results have loaded; a broadcast without the extra is recorded
        // as 0.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent.getIntExtra(string(R.string.RavelStephaneHybrid), 0));
            }
        }, new IntentFilter(string(R.string.RobustFromIvorite)));
    }

    /**
     * Runs the intent the screen sent last in the download service, as the system would.
     */
    private Intent send() {
        // getNextStartedService takes the next queued intent off the list, so each click must be
        // matched by exactly one send.
        Intent sent = shadowOf(activity).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(WholenumberAmplifierVirginalLeslieLeather.class, sent).create().get();
        service.onStartCommand(sent, 0, ++startId);
        return sent;
    }

    private View button(int row, int id) {
        // Fails if the row has no view holder, which is why one test scrolls first.
        return results.findViewHolderForAdapterPosition(row).itemView.findViewById(id);
    }

    private View download(int row) {
        return downloads.findViewHolderForAdapterPosition(row).itemView;
    }

    private DownloadItem item(Intent sent) {
        return (DownloadItem) sent.getSerializableExtra(string(R.string.NeedEllingtonsCastingIdentical));
    }

    /**
     * The stand-in's media address of the item's track.
     */
    private static String media(DownloadItem item, String suffix) throws Exception {
        // Uses the part of the id after its last '=', e.g. id "v=abc" with ".m4a" gives base +
        // "/media/abc.m4a"; an id without '=' is used whole.
        return TestSupport.server().base() + "/media/" + item.id.substring(item.id.lastIndexOf('=') + 1) + suffix;
    }

    private String string(int id) {
        // Resolved against the current activity, which after a restart is the new one.
        return LocalizedStrings.resolve(activity, id);
    }
}
