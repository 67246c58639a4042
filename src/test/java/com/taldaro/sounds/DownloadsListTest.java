/*
 * Robolectric tests of MainActivity's downloads list. Rows are written straight into
 * DownloadsDatabase by store, with real files made by file, then start builds the activity and
 * waits for the list. Tests drive it through row taps, long taps, each row's buttons and the
 * latest AlertDialog. They assert on the intents the shadow records, the content Uris handed out,
 * and what is left on disk and in the database. broadcast sends the local broadcast that marks a
 * row stopped, and the Documents provider lets delete and UriPaths resolve document Uris to a real
 * file.
 */
package com.taldaro.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
    /**
     * Authority of the external storage documents provider; Documents is created under it so
     * DocumentsContract Uris built with it reach that provider.
     */
    static final String EXTERNAL_DOCS = "com.android.externalstorage.documents";

    /** A store row as the download worker writes it. */
    static DownloadItem store(Context c, String id, String title, int progress, String path) {
        DownloadItem item = new DownloadItem(id);
        item.title = title;
        item.progress = progress;
        item.audioPath = path;
        item.audioUrl = "http://localhost:18765/media/" + id + ".m4a";
        // Rows must be stored before start, because the activity reads the database when it loads
        // the list.
        DownloadsDatabase.getInstance(c).addItem(item);
        return item;
    }

    static String file(Context c, String name) throws IOException {
        // The file lands in the app's download directory with its own name as content, so
        // "older.wav" is 9 bytes; assertProvides compares SIZE against that length.
        File f = new File(UiUtils.getDownloadPath(c), name);
        Files.write(f.toPath(), name.getBytes());
        return f.getAbsolutePath();
    }

    /** MainActivity behind the licence check, its downloads list loaded with the given rows. */
    static MainActivity start(int rows) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fills asynchronously, so this waits for exactly the expected row count before
        // tests index into it.
        TestSupport.waitFor(() -> list(activity).getAdapter().getItemCount() == rows);
        TestSupport.idle(100);
        // Services started during startup are dropped, so a later getNextStartedService returns
        // only what the test's own click started, or null if none.
        shadowOf(activity).clearStartedServices();
        return activity;
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.theirresonategiraffes);
    }

    static View row(MainActivity activity, int position) {
        // A view holder exists only for laid-out positions, so the row is scrolled into view
        // first; otherwise findViewHolderForAdapterPosition returns null.
        list(activity).scrollToPosition(position);
        TestSupport.idle(50);
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static void delete(MainActivity activity, int position) {
        // Opens the confirm dialog that message and yes then read and answer.
        row(activity, position).findViewById(R.id.carbonlymancatalogingsolid).performClick();
    }

    static AlertDialog dialog() {
        // Only the most recently shown dialog, so callers read it right after the click that
        // opened it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button's handler run before the caller asserts.
        TestSupport.idle(50);
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Going through row scrolls to each position, so titles of rows off screen are read too.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(activity, i).findViewById(R.id.romanticornatelybasswood)).getText().toString());
        return titles;
    }

    private static String key(Context c, int id) {
        return LocalizedStrings.resolve(c, id);
    }

    /** The Uri is the app's FileProvider's and names the file itself. */
    private static void assertProvides(Context c, Uri uri, String path) {
        assertEquals("com.taldaro.sounds.provider", uri.getAuthority());
        // Querying the Uri through the content resolver must give the file's own name as
        // DISPLAY_NAME and its byte length as SIZE.
        try (Cursor cursor = c.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(new File(path).getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(path).length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private static void broadcast(Context c, int command, DownloadItem item) {
        // Action and extra keys are resolved from string resources, the same way the activity and
        // the service intents in these tests resolve them.
        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent(key(c, R.string.RobustFromIvorite))
                .putExtra(key(c, R.string.RavelStephaneHybrid), command)
                .putExtra(key(c, R.string.NeedEllingtonsCastingIdentical), item));
        TestSupport.idle(50);
    }

    @Test
    public void downloadsListPlaysSharesDeletesAndDownloadsAgain() throws Exception {
        TestSupport.server();
        Context c = TestSupport.behindCheck();
        String older = file(c, "older.wav"), newer = file(c, "newer.wav");
        store(c, "t01", "Older", 100, older);
        DownloadItem queued = store(c, "t02", "Queued", 40, null);
        store(c, "t03", "Newer", 100, newer);
        MainActivity activity = start(3);
        // Newer, stored last, comes first while Queued, stored second, comes last, so unfinished
        // rows follow the finished ones.
        assertEquals(Arrays.asList("Newer", "Older", "Queued"), titles(activity));

        // With the built-in player, tapping a finished row starts PlaybackService with PLAY_AUDIO
        // under the command key.
        Constants.useBuiltInPlayer = true;
        row(activity, 0).performClick();
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), play.getComponent().getClassName());
        assertEquals(PlaybackService.PLAY_AUDIO, play.getIntExtra(key(c, R.string.RavelStephaneHybrid), 0));

        Constants.useBuiltInPlayer = false;
        // Row 1 is Older; without the built-in player the tap starts an ACTION_VIEW activity on a
        // FileProvider Uri for older.wav.
        row(activity, 1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertProvides(c, view.getData(), older);
        // The flag is static, so it is set back before the share and later steps.
        Constants.useBuiltInPlayer = true;

        row(activity, 1).performLongClick();
        // Item 0 of the long-tap list is share; the started activity carries the ACTION_SEND
        // intent inside EXTRA_INTENT, which the next line unwraps.
        shadowOf(dialog().getListView()).performItemClick(0);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertProvides(c, share.getParcelableExtra(Intent.EXTRA_STREAM), older);

        // A stopped download gets the button that sends it to the download service again.
        broadcast(c, DownloadWorker.STOPPED, queued);
        // Row 2 is Queued, now stopped; its button starts the service class below with command 1
        // and the same item.
        row(activity, 2).findViewById(R.id.outadditionevaproficient).performClick();
        Intent again = shadowOf(activity).getNextStartedService();
        assertEquals(WholenumberAmplifierVirginalLeslieLeather.class.getName(), again.getComponent().getClassName());
        assertEquals(1, again.getIntExtra(key(c, R.string.RavelStephaneHybrid), 0));
        assertEquals("t02", ((DownloadItem) again.getSerializableExtra(key(c, R.string.NeedEllingtonsCastingIdentical))).id);

        delete(activity, 0);
        // The confirm text ends with the path, and nothing is removed until it is confirmed.
        assertTrue(message().endsWith(newer));
        assertTrue(new File(newer).exists());
        yes();
        // File and record go after confirmation, not necessarily at once, hence the wait.
        TestSupport.waitFor(() -> !new File(newer).exists() && DownloadsDatabase.getInstance(c).findRecord("t03", 0) == null);
        assertEquals(Arrays.asList("Older", "Queued"), titles(activity));
        // The MediaStore entry is deleted too: a delete on the path's audio content Uri whose
        // selection arguments contain the path.
        TestSupport.waitFor(() -> shadowOf(c.getContentResolver()).getDeleteStatements().stream().anyMatch(s ->
                s.getUri().equals(MediaStore.Audio.Media.getContentUriForPath(newer)) && Arrays.asList(s.getSelectionArgs()).contains(newer)));
    }

    @Test
    public void missingFileOffersRemoval() throws Exception {
        TestSupport.server();
        Context c = TestSupport.behindCheck();
        // The path names a file that is never written.
        store(c, "t04", "Gone", 100, new File(UiUtils.getDownloadPath(c), "gone.wav").getAbsolutePath());
        MainActivity activity = start(1);
        row(activity, 0).performClick();
        // No playback starts; instead the dialog offers to remove the row.
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(key(c, R.string.JulyCenturyVirtually), message());
        yes();
        assertNull(DownloadsDatabase.getInstance(c).findRecord("t04", 0));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void removeOnlyKeepsTheFile() throws Exception {
        TestSupport.server();
        Context c = TestSupport.behindCheck();
        // A stopped row at 30 percent with no audio path, plus a partial file named after its id.
        DownloadItem stopped = store(c, "t05", "Stopped", 30, null);
        String partial = file(c, "t05.part");
        MainActivity activity = start(1);
        broadcast(c, DownloadWorker.STOPPED, stopped);
        delete(activity, 0);
        // A stopped row gets a different confirm text, and deleting it starts no service.
        assertTrue(message().startsWith(key(c, R.string.AmplifiesMovingOrganResonance)));
        assertNull(shadowOf(activity).getNextStartedService());
        yes();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        TestSupport.idle(300);
        // After removal the partial file is still there while the record is gone.
        assertTrue(new File(partial).exists());
        assertNull(DownloadsDatabase.getInstance(c).findRecord("t05", 0));
    }

    /** A forced reload (sharing a row that has no file) swaps the rows on the main thread only. */
    @Test
    public void aForcedReloadChangesTheRowsOnTheMainThread() throws Exception {
        TestSupport.server();
        Context c = TestSupport.behindCheck();
        // A finished row with no file; sharing it forces a reload.
        store(c, "t07", "No file", 100, null);
        MainActivity activity = start(1);
        // Added after start, so the list shows it only after a reload.
        store(c, "t08", "Added", 100, file(c, "added.wav"));
        row(activity, 0).performLongClick();
        shadowOf(dialog().getListView()).performItemClick(0);
        // This loop polls from the test thread every 10 ms for a second without running the main
        // looper, so the count must stay 1; an adapter changed off the main thread would fail
        // here.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10))
            assertEquals(1, list(activity).getAdapter().getItemCount());
        TestSupport.waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
    }

    /** A documents provider: its one document is a file, its data column that file's path. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; tests set it after creating
         * the provider, and both query and call use it.
         */
        static File document;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the Uri or projection, one row whose _data column holds the document's
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{document.getPath()});
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches a provider through call with this method
            // name; any call returns an empty Bundle.
            if ("android:deleteDocument".equals(method)) document.delete();
            return new Bundle();
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * Does nothing, so a document is removed only through call.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void deleteRemovesADocumentThroughItsProvider() throws Exception {
        TestSupport.server();
        Context c = TestSupport.behindCheck();
        Robolectric.buildContentProvider(Documents.class).create(EXTERNAL_DOCS);
        Documents.document = new File(file(c, "doc.wav"));
        // The stored audio path is a document Uri string, not a file path, and the confirm text
        // ends with it.
        String uri = DocumentsContract.buildDocumentUri(EXTERNAL_DOCS, "primary:Music/doc.wav").toString();
        store(c, "t06", "Document", 100, uri);
        MainActivity activity = start(1);
        delete(activity, 0);
        assertTrue(message().endsWith(uri));
        yes();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        // The file goes only through the provider's deleteDocument call.
        TestSupport.waitFor(() -> !Documents.document.exists() && DownloadsDatabase.getInstance(c).findRecord("t06", 0) == null);
    }

    @Test
    public void uriPathsResolvesFileContentAndExternalStorageDocuments() throws Exception {
        Context c = TestSupport.host();
        Robolectric.buildContentProvider(Documents.class).create(EXTERNAL_DOCS);
        Documents.document = new File("/storage/data/x.mp3");
        // A file Uri resolves to its own path.
        assertEquals("/sdcard/Music/a.mp3", UriPaths.getPath(c, Uri.parse("file:///sdcard/Music/a.mp3")));
        // A content Uri on this authority is resolved here from the provider's _data column,
        // giving /storage/data/x.mp3.
        assertEquals("/storage/data/x.mp3", UriPaths.getPath(c, Uri.parse("content://" + EXTERNAL_DOCS + "/audio/5")));

        // Registering the provider with the PROVIDER_INTERFACE filter makes DocumentsContract
        // treat Uris on this authority as document Uris.
        ProviderInfo info = new ProviderInfo();
        info.authority = EXTERNAL_DOCS;
        info.name = Documents.class.getName();
        info.packageName = c.getPackageName();
        shadowOf(c.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(c.getPackageManager()).addIntentFilterForProvider(new ComponentName(c.getPackageName(), info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Uri document = DocumentsContract.buildDocumentUri(EXTERNAL_DOCS, "primary:Music/x.mp3");
        // The document id primary:Music/x.mp3 maps under the external storage directory, not to
        // the _data column's path.
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/x.mp3", UriPaths.getPath(c, document));
    }
}
