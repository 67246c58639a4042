/*
 * Runs DownloadWorker jobs as a started foreground service on a fixed pool of three threads. Each
 * start intent carries a DownloadItem plus command, mode and priority extras. The command chooses
 * start, stop, pause or cancel, and each pair of command codes selects one of two job kinds for
 * the same item. Live workers sit in a static map keyed by item id, with an extra suffix for the
 * second kind, so later intents can find them. A finished worker removes itself through
 * stopTask(DownloadWorker). When the map is empty the foreground notification is dropped. executor
 * and tasks are set in onCreate, so the static helpers rely on onCreate having run.
 */
package com.taldaro.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WholenumberAmplifierVirginalLeslieLeather extends Service {
    public static Map<Integer, com.squareup.picasso.Target> requests = new HashMap<>();
    private static ThreadPoolExecutor executor;
    private static Map<String, DownloadWorker> tasks;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new jobs but lets queued and running ones finish.
        if (executor != null) executor.shutdown();
    }

    private Notification createForegroundNotification() {
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return new androidx.core.app.NotificationCompat.Builder(this, LocalizedStrings.resolve(this, R.string.ResonanceVisualMultigigabyteInformation))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(LocalizedStrings.resolve(this, R.string.app_name))
                .setContentText(LocalizedStrings.resolve(this, R.string.PresentRatherDirect))
                .setContentIntent(pendingIntent)
                .build();
    }

    @Override
    public void onCreate() {
        // 创建通知渠道
        createNotificationChannel();
        // 创建并启动前台服务
        try {
            Notification notification = createForegroundNotification();
            // Exceptions are swallowed so the pool and map below are still created if going to the
            // foreground fails. ID 1 matches the cancel(1) in stopServiceIfIdle.
            startForeground(1, notification); // 1 是通知的 ID
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
        // With core and max both three and an unbounded queue, at most three workers run; the rest
        // wait in FIFO order. The keep-alive time has no effect, since core threads do not time
        // out by default.
        executor = new ThreadPoolExecutor(3, 3, 1L, TimeUnit.SECONDS, workQueue);
        tasks = new HashMap<>();
    }

    static boolean hasActiveTasks() {
        boolean hasTasks = false;
        // Entries that are no longer running do not count. Before onCreate, tasks is null and the
        // result is false.
        if (tasks != null && tasks.size() > 0) {
            for (DownloadWorker worker : tasks.values()) {
                if (worker.isRunning()) {
                    hasTasks = true;
                }
            }
        }
        return hasTasks;
    }

    // 创建通知渠道
    private void createNotificationChannel() {
        // 在 Android 8.0 及以上版本中必须创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = LocalizedStrings.resolve(this, R.string.LightweightCrownOctave);
            String description = LocalizedStrings.resolve(this, R.string.CreatesCopiesEasierDefectfree);
            int importance = NotificationManager.IMPORTANCE_LOW; // 低优先级通知
            // The channel ID is the same resource the notification builder uses. Registering an
            // existing ID again keeps the existing channel.
            String channelId = LocalizedStrings.resolve(this, R.string.ResonanceVisualMultigigabyteInformation);
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    name,
                    importance);
            channel.setDescription(description);
            // 注册通道到通知管理器
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        // 创建通知渠道
        // 创建并启动前台服务
        try {
            // Repeated on every start, so the notification is present even if the call in onCreate
            // failed.
            createNotificationChannel();
            Notification notification = createForegroundNotification();
            // 启动前台服务并显示通知
            startForeground(1, notification); // 1 是通知的 ID
        } catch (Exception e) {
            e.printStackTrace();
        }

        DownloadItem record = (DownloadItem) intent.getSerializableExtra(LocalizedStrings.resolve(this, R.string.NeedEllingtonsCastingIdentical));
        if (record == null) {
            stopServiceIfIdle();
            return START_NOT_STICKY;
        }

        // A missing command defaults to 0, which matches no case and ends at 547 with no action.
        // Mode defaults to -1 and priority to 1, and both are written onto the record before
        // dispatch.
        int command = intent.getIntExtra(LocalizedStrings.resolve(this, R.string.RavelStephaneHybrid), 0);

        int mode = intent.getIntExtra(LocalizedStrings.resolve(this, R.string.IncreasesExpensiveSatisfyDorothyFlash), -1);
        int priority = intent.getIntExtra(LocalizedStrings.resolve(this, R.string.HughBoogiewoogieQuieterFashion), 1);

        record.forcedStep = mode;
        record.priority = priority;

        switch (command) {
            case 1:
            case 2:
                startTask(record, command, startId);
                // START_REDELIVER_INTENT makes the system resend this intent if the process is
                // killed, so the start is retried. startTask ignores a key that is already
                // present.
                return START_REDELIVER_INTENT;
            case 5:
            case 6:
                stopTask(record, command);
                return START_NOT_STICKY;
            case 7:
            case 8:
                pauseTask(record, command);
                return START_NOT_STICKY;
            case 9:
            case 10:
                cancelTask(record, command);
                return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    private void stopServiceIfIdle() {
        // This counts map entries, not running workers.
        if (tasks.size() == 0) {
            stopForeground(true); // 停止前台服务并移除通知
            // 取消通知
            androidx.core.app.NotificationManagerCompat notificationManager = androidx.core.app.NotificationManagerCompat.from(this);
            notificationManager.cancel(1); // 1 是通知的 ID
        }
    }

    private void startTask(DownloadItem source, int command, int id) {
        // Command 1 keys by the id alone and command 2 by the id plus the suffix resource, so both
        // kinds of one item can run at once. Stop, pause and cancel use 5/6, 7/8 and 9/10 the same
        // way.
        DownloadWorker task = tasks.get(source.id + (command == 1 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)));
        // An existing key makes this a no-op, and the newer startId is not recorded.
        if (task == null) {
            task = new DownloadWorker(source, command == 1, this, id);
            tasks.put(source.id + (command == 1 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)), task);
            task.notifyStarted();
            executor.execute(task);
        }
    }

    private void cancelTask(DownloadItem source, int command) {
        if (source == null) {
            return;
        }
        DownloadWorker task = tasks.get(source.id + (command == 9 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)));
        if (task != null) {
            // Cancel removes the entry first, then cancels the OkDownload task by taskId and drops
            // the worker from the pool queue if it has not started. It then cancels and finishes
            // the worker. stopSelf(int) stops the service only when the id is the most recent
            // start id.
            tasks.remove(source.id + (command == 9 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)));
            com.liulishuo.okdownload.OkDownload.with().downloadDispatcher().cancel(task.taskId);
            executor.remove(task);
            task.cancel();
            task.stopAndFinish();
            stopSelf(task.startId);
        }
        stopServiceIfIdle();
    }

    void stopTask(DownloadItem source, int command) {
        if (source == null) {
            return;
        }
        DownloadWorker task = tasks.get(source.id + (command == 5 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)));
        if (task != null) {
            // Unlike cancel, stop leaves the dispatcher and the pool queue alone and calls only
            // task.cancel().
            tasks.remove(source.id + (command == 5 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)));
            task.cancel();
            stopSelf(task.startId);
        }
        stopServiceIfIdle();
    }

    /**
     * Takes an ended worker out of the map, and only that worker: a newer job of its track stays.
     */
    void stopTask(DownloadWorker worker) {
        // remove returns false when stop, pause or cancel already took the worker out, so stopSelf
        // is not called a second time.
        if (tasks.values().remove(worker)) {
            stopSelf(worker.startId);
        }
        stopServiceIfIdle();
    }

    void pauseTask(DownloadItem source, int command) {
        if (source == null) {
            return;
        }
        DownloadWorker task = tasks.get(source.id + (command == 7 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)));
        if (task != null) {
            // Pause drops a queued worker from the pool and cancels it, but does not touch the
            // OkDownload dispatcher.
            tasks.remove(source.id + (command == 7 ? Constants.EMPTY : LocalizedStrings.resolve(this, R.string.AnimosityTheloniousEdwardStiffnessBased)));
            executor.remove(task);
            task.cancel();
            stopSelf(task.startId);
        }
        stopServiceIfIdle();
    }

}
