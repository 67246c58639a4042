package com.taldaro.sounds;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.io.File;

/**
 * One audio or video download run by the service: resolves the stream through StepRunner in the
 * orders of PlaybackModeStore, writes the file with OkDownload, keeps the store row and broadcasts
 * every state change to the lists.
 */
class DownloadWorker implements Runnable {
    // Commands of the progress broadcast; StepRunner sends 13 while it resolves.
    static final int QUEUED = 11, PROGRESS = 12, FINISHED = 14, STOPPED = 15, CANCELLED = 16;

    private final DownloadItem record;
    private final boolean isAudio;
    private final WholenumberAmplifierVirginalLeslieLeather service;
    private volatile DownloadTask task;
    private volatile boolean running = true, cancelled = false;
    int taskId;
    final int startId;

    DownloadWorker(DownloadItem record, boolean isAudio, WholenumberAmplifierVirginalLeslieLeather service, int startId) {
        this.record = new DownloadItem(record);
        this.isAudio = isAudio;
        this.service = service;
        this.startId = startId;
        this.record.isVideo = !isAudio;
    }

    void notifyStarted() {
        record.progress = 0;
        record.hasCompletion = false;
        DownloadsDatabase.getInstance(service).addItem(record);
        broadcast(QUEUED);
    }

    /**
     * True while the job has not ended.
     */
    boolean isRunning() {
        return running;
    }

    void cancel() {
        cancelled = true;
        if (task != null) task.cancel();
    }

    /**
     * Ends a cancelled job for good: its partial file and store row go and the lists drop it.
     */
    void stopAndFinish() {
        running = false;
        if (task != null && task.getFile() != null) task.getFile().delete();
        if (isAudio) DownloadsDatabase.getInstance(service).deleteAudio(record.id);
        else DownloadsDatabase.getInstance(service).deleteVideo(record.id);
        broadcast(CANCELLED);
    }

    @Override
    public void run() {
        boolean success = false;
        StepRunner runner = new StepRunner(record, service, true);
        PlaybackModeStore modes = PlaybackModeStore.getInstance();
        modes.loadModes(service);
        int mode = isAudio ? modes.getPrimaryFirst() : modes.getSecondaryFirst();
        try {
            while (mode != -1 && !success && !cancelled) {
                try {
                    // A job cancelled or stopped while it resolved writes no file.
                    success = resolve(runner, mode) && !cancelled && download(mode);
                    // Only mode 1 goes on with the next step; the others give way to the next mode.
                    if (!success && mode != 1) mode = next(modes, mode);
                } catch (ResolveFailedException e) {
                    e.printStackTrace();
                    mode = next(modes, mode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        runner.recordResult(success);
        runner.recordAttempt(record.usedStep, success ? 1 : 0);
        if (!cancelled || running) {
            running = false;
            // A job that ended without a file is kept as stopped, to be started again.
            if (!success) {
                record.hasCompletion = true;
                DownloadsDatabase.getInstance(service).updateItem(record);
            }
            broadcast(success ? FINISHED : STOPPED);
        }
        new Handler(Looper.getMainLooper()).post(() -> service.stopTask(this));
    }

    private int next(PlaybackModeStore modes, int mode) {
        return isAudio ? modes.nextPrimaryMode(mode) : modes.nextSecondaryMode(mode);
    }

    /**
     * Mode 1 runs the steps in order, continuing after the last one tried; mode 2 retries the
     * direct stream; mode 3 starts the steps over. Video takes the alt steps at the asked quality.
     */
    private boolean resolve(StepRunner runner, int mode) throws Exception {
        boolean best = record.priority == 1080;
        switch (mode) {
            case 1:
                return isAudio ? runner.run(false) : runner.runAlt(2, best, best);
            case 2:
                return isAudio ? runner.retry(3) : runner.retryWithFlags(3, best, best);
            case 3:
                return isAudio ? runner.run(true) : runner.runAlt(1, best, best);
        }
        throw new ResolveFailedException(String.valueOf(mode));
    }

    private boolean download(int mode) {
        String url = isAudio ? (mode == 2 ? record.directAudioUrl : record.audioUrl) : record.videoUrl;
        DownloadTask.Builder builder = new DownloadTask.Builder(url, new File(UiUtils.getDownloadPath(service)))
                .setFilenameFromResponse(true)
                .setAutoCallbackToUIThread(false)
                .setMinIntervalMillisCallbackProcess(300);
        if (record.cookies != null)
            builder.addHeader(LocalizedStrings.resolve(service, R.string.InchesIncreaseDerived), record.cookies);
        task = builder.build();
        taskId = task.getId();
        final EndCause[] end = new EndCause[1];
        task.execute(new DownloadListener1() {
            @Override
            public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
            }

            @Override
            public void retry(DownloadTask task, ResumeFailedCause cause) {
            }

            @Override
            public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            }

            @Override
            public void progress(DownloadTask task, long currentOffset, long totalLength) {
                int percent = totalLength > 0 ? (int) (currentOffset * 100 / totalLength) : 0;
                if (percent < 100 && percent != record.progress) {
                    record.progress = percent;
                    broadcast(PROGRESS);
                }
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, Listener1Assist.Listener1Model model) {
                if (realCause != null) realCause.printStackTrace();
                end[0] = cause;
            }
        });
        File file = task.getFile();
        if (end[0] != EndCause.COMPLETED || file == null || cancelled) return false;
        // The row keeps the address its file came from (mode 2's direct one included).
        if (isAudio) {
            record.audioPath = file.getAbsolutePath();
            record.audioUrl = url;
        } else record.videoPath = file.getAbsolutePath();
        record.progress = 100;
        DownloadsDatabase.getInstance(service).updateItem(record);
        new MediaScanner(service, file);
        return true;
    }

    private void broadcast(int command) {
        Intent intent = new Intent(LocalizedStrings.resolve(service, R.string.RobustFromIvorite));
        intent.putExtra(LocalizedStrings.resolve(service, R.string.RavelStephaneHybrid), command);
        intent.putExtra(LocalizedStrings.resolve(service, R.string.NeedEllingtonsCastingIdentical), record);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    static boolean isWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    static boolean isMobile(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }
}
