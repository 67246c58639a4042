/*
 * Plays the static playlist on one shared ExoPlayer, starting from a chosen index. onStartCommand
 * reads the mode extra, the index extra, the playlist and resolveStreams on the main thread. A
 * background thread then builds one media item per usable item, either from a freshly resolved
 * stream URL or from the item's local file path. The result is posted back to the main looper,
 * where play feeds it to the static player. Callers must fill playlist and set resolveStreams
 * before they start the service, because each start reads them once. PlayerFragment and the rest
 * of the app also reach the player and playlist through these static fields.
 */
package com.taldaro.sounds;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;

/**
 * The player: plays the static playlist from playlistIndex. PLAY_AUDIO takes the items' audio,
 * PLAY_VIDEO their video; while resolveStreams the items are results whose stream is resolved
 * first.
 */
public class PlaybackService extends Service {
    /**
     * Values of the mode extra; onStartCommand treats any value other than PLAY_AUDIO as video.
     */
    static final int PLAY_AUDIO = 1, PLAY_VIDEO = 2;
    /**
     * Null until the first play, and null again after stopPlayback, so the next play builds a
     * fresh player and listener.
     */
    static SimpleExoPlayer player;
    static ArrayList<DownloadItem> playlist = new ArrayList<>();
    static int playlistIndex;
    static boolean resolveStreams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent plays nothing.
        if (intent == null) return START_NOT_STICKY;
        final boolean audio = intent.getIntExtra(LocalizedStrings.resolve(this, R.string.RavelStephaneHybrid), PLAY_AUDIO) == PLAY_AUDIO;
        // Without the extra the stored playlistIndex is used, and a negative value becomes 0.
        final int index = Math.max(intent.getIntExtra(LocalizedStrings.resolve(this, R.string.BandsShowingBending), playlistIndex), 0);
        // A copy of the list, so later edits to the static playlist do not change this run; the
        // DownloadItem objects themselves are still shared.
        final ArrayList<DownloadItem> items = new ArrayList<>(playlist);
        final boolean resolve = resolveStreams;
        final Handler main = new Handler(Looper.getMainLooper());
        // Resolving streams is done off the main thread, and the player is only touched after the
        // post back to the main looper.
        new Thread(() -> {
            ArrayList<MediaItem> media = new ArrayList<>();
            for (DownloadItem item : items) {
                try {
                    // A failed resolve is only logged, and the item then plays only if its URL
                    // field was already set.
                    if (resolve && audio) StreamUrlResolver.resolveAudioStream(this, item, false);
                    else if (resolve) StreamUrlResolver.resolveBestStream(this, item, false, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null address skips the item, so media positions can fall out of line with
                // items positions.
                String uri = resolve ? (audio ? item.audioUrl : item.videoUrl) : (audio ? item.audioPath : item.videoPath);
                if (uri != null) media.add(MediaItem.fromUri(uri));
            }
            // The index is clamped to the built list, e.g. index 5 with 3 media items starts at 2;
            // an empty list gives 0 and play resets instead.
            main.post(() -> play(items, media, Math.min(index, Math.max(media.size() - 1, 0))));
        }).start();
        return START_NOT_STICKY;
    }

    private void play(ArrayList<DownloadItem> items, ArrayList<MediaItem> media, int index) {
        if (media.isEmpty()) {
            reset(items);
            return;
        }
        // The listener is attached once, so on end or error it resets the static playlist as it is
        // then, not this run's items.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) reset(playlist);
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    error.printStackTrace();
                    reset(playlist);
                }
            });
        }
        player.setMediaItems(media, index, 0);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Takes the items' result rows out of their playing state, on the screen that shows the panel.
     */
    private static void reset(ArrayList<DownloadItem> items) {
        if (MainActivity.resultTitleView != null && MainActivity.resultTitleView.getContext() instanceof MainActivity)
            for (DownloadItem item : items) ((MainActivity) MainActivity.resultTitleView.getContext()).resetItem(item);
    }

    static void stopPlayback() {
        if (player != null) {
            // Stopping with reset clears the queue before release frees the player.
            player.stop(true);
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }
}
