package com.taldaro.sounds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The downloads store: one row per track id holding both its audio and its video job. A progress
 * of -1 means no job of that kind, 0 to 99 queued or running, 100 a finished file; a job that ended
 * without a file is marked stopped. recordId is the row id, shared by the audio and the video item
 * of one row.
 */
class DownloadsDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "downloads";
    private static final String ROW_ID = "_id", ID = "id", TITLE = "title", ARTIST = "artist", SOURCE_URL = "source_url";
    private static final String AUDIO_PATH = "audio_path", AUDIO_URL = "audio_url", AUDIO_PROGRESS = "audio_progress";
    private static final String VIDEO_PATH = "video_path", VIDEO_URL = "video_url", VIDEO_PROGRESS = "video_progress";
    private static final String AUDIO_STOPPED = "audio_stopped", VIDEO_STOPPED = "video_stopped";
    /**
     * Read by position: the audio job at 5 to 7, the video job at 8 to 10, their stopped marks at 11
     * and 12.
     */
    private static final String[] COLUMNS = {ROW_ID, ID, TITLE, ARTIST, SOURCE_URL,
            AUDIO_PATH, AUDIO_URL, AUDIO_PROGRESS, VIDEO_PATH, VIDEO_URL, VIDEO_PROGRESS, AUDIO_STOPPED, VIDEO_STOPPED};

    private static DownloadsDatabase instance;
    private static Context instanceContext;

    private DownloadsDatabase(Context context) {
        super(context, LocalizedStrings.resolve(context, R.string.downloads_db), null, 1);
    }

    /**
     * A new application context, as each Robolectric test brings, gets a new helper.
     */
    static synchronized DownloadsDatabase getInstance(Context context) {
        if (instance == null || instanceContext != context.getApplicationContext()) {
            instanceContext = context.getApplicationContext();
            instance = new DownloadsDatabase(instanceContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ID + " TEXT UNIQUE NOT NULL, " + TITLE + " TEXT, " + ARTIST + " TEXT, " + SOURCE_URL + " TEXT, "
                + AUDIO_PATH + " TEXT, " + AUDIO_URL + " TEXT, " + AUDIO_PROGRESS + " INTEGER DEFAULT -1, "
                + VIDEO_PATH + " TEXT, " + VIDEO_URL + " TEXT, " + VIDEO_PROGRESS + " INTEGER DEFAULT -1, "
                + AUDIO_STOPPED + " INTEGER DEFAULT 0, " + VIDEO_STOPPED + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * One item per unfinished job, oldest row first.
     */
    ArrayList<DownloadItem> loadQueuedItems() {
        return load(false, ROW_ID);
    }

    /**
     * One item per finished file, newest row first.
     */
    ArrayList<DownloadItem> loadFinishedItems() {
        return load(true, ROW_ID + " DESC");
    }

    boolean deleteAudio(String id) {
        return clear(id, false);
    }

    boolean deleteVideo(String id) {
        return clear(id, true);
    }

    /**
     * Makes the row of item.id when it is missing and gives it a job of the item's kind, then
     * updates it as updateItem does.
     */
    synchronized int addItem(DownloadItem item) {
        ContentValues values = new ContentValues();
        values.put(item.isVideo ? VIDEO_PROGRESS : AUDIO_PROGRESS, item.progress);
        if (findRecord(item.id, 0) == null) {
            values.put(ID, item.id);
            getWritableDatabase().insert(TABLE, null, values);
        } else {
            getWritableDatabase().update(TABLE, values, ID + "=?", new String[]{item.id});
        }
        return updateItem(item);
    }

    /**
     * Writes path, url, progress and stopped mark of the kind item.isVideo says into the row of
     * item.id, when the row has a job of that kind: a removed kind stays removed, and the other
     * kind stays. Sets and returns item.recordId (0 without such a job).
     */
    synchronized int updateItem(DownloadItem item) {
        DownloadItem stored = findRecord(item.id, item.isVideo ? 1 : 0);
        if (stored == null || stored.progress == -1) {
            return item.recordId = 0;
        }
        ContentValues values = new ContentValues();
        values.put(TITLE, item.title);
        values.put(ARTIST, item.artist);
        values.put(SOURCE_URL, item.sourceUrl);
        values.put(item.isVideo ? VIDEO_PATH : AUDIO_PATH, item.isVideo ? item.videoPath : item.audioPath);
        values.put(item.isVideo ? VIDEO_URL : AUDIO_URL, item.isVideo ? item.videoUrl : item.audioUrl);
        values.put(item.isVideo ? VIDEO_PROGRESS : AUDIO_PROGRESS, item.progress);
        values.put(item.isVideo ? VIDEO_STOPPED : AUDIO_STOPPED, item.hasCompletion ? 1 : 0);
        getWritableDatabase().update(TABLE, values, ROW_ID + "=?", new String[]{String.valueOf(stored.recordId)});
        return item.recordId = stored.recordId;
    }

    /**
     * kind 1 reads the video job of the row, 0 the audio job. Null when there is no such row.
     */
    synchronized DownloadItem findRecord(String id, int kind) {
        if (id == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, ID + "=?", new String[]{id}, null, null, null)) {
            return cursor.moveToFirst() ? toItem(cursor, kind == 1) : null;
        }
    }

    /**
     * {audio finished, video finished} among the rows whose artist is name.
     */
    boolean[] checkDownloaded(String name) {
        String[] paths = getDownloadPaths(name);
        return new boolean[]{paths[0] != null, paths[1] != null};
    }

    /**
     * {audio path, video path} of the newest finished files among the rows whose artist is name,
     * null where there is none.
     */
    synchronized String[] getDownloadPaths(String name) {
        String[] paths = new String[2];
        if (name == null) {
            return paths;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, ARTIST + "=?", new String[]{name}, null, null, ROW_ID + " DESC")) {
            while (cursor.moveToNext()) {
                if (paths[0] == null && cursor.getInt(7) == 100) paths[0] = cursor.getString(5);
                if (paths[1] == null && cursor.getInt(10) == 100) paths[1] = cursor.getString(8);
            }
        }
        return paths;
    }

    private synchronized ArrayList<DownloadItem> load(boolean finished, String order) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, order)) {
            while (cursor.moveToNext()) {
                for (boolean video : new boolean[]{false, true}) {
                    int progress = cursor.getInt(video ? 10 : 7);
                    if (finished ? progress == 100 : progress >= 0 && progress < 100) {
                        items.add(toItem(cursor, video));
                    }
                }
            }
        }
        return items;
    }

    /**
     * Clears one kind of the row and drops the row when neither kind is left. True when the row
     * had a job of that kind.
     */
    private synchronized boolean clear(String id, boolean video) {
        ContentValues values = new ContentValues();
        values.putNull(video ? VIDEO_PATH : AUDIO_PATH);
        values.putNull(video ? VIDEO_URL : AUDIO_URL);
        values.put(video ? VIDEO_PROGRESS : AUDIO_PROGRESS, -1);
        SQLiteDatabase db = getWritableDatabase();
        int changed = db.update(TABLE, values, ID + "=? AND " + (video ? VIDEO_PROGRESS : AUDIO_PROGRESS) + "<>-1", new String[]{id});
        db.delete(TABLE, ID + "=? AND " + AUDIO_PROGRESS + "=-1 AND " + VIDEO_PROGRESS + "=-1", new String[]{id});
        return changed > 0;
    }

    private static DownloadItem toItem(Cursor cursor, boolean video) {
        DownloadItem item = new DownloadItem(cursor.getString(1));
        item.recordId = cursor.getInt(0);
        item.title = cursor.getString(2);
        item.artist = cursor.getString(3);
        item.sourceUrl = cursor.getString(4);
        item.isVideo = video;
        if (video) {
            item.videoPath = cursor.getString(8);
            item.videoUrl = cursor.getString(9);
        } else {
            item.audioPath = cursor.getString(5);
            item.audioUrl = cursor.getString(6);
        }
        item.progress = cursor.getInt(video ? 10 : 7);
        item.hasCompletion = cursor.getInt(video ? 12 : 11) == 1;
        return item;
    }
}
