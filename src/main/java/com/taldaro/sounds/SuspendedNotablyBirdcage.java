package com.taldaro.sounds;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for the classes that have none of their own.
 */
public class SuspendedNotablyBirdcage extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // OkDownload.with() takes its context from its provider. A host that starts no providers
        // (Robolectric) leaves it null, so the application context is handed over the same way.
        if (com.liulishuo.okdownload.OkDownloadProvider.context == null) {
            com.liulishuo.okdownload.OkDownloadProvider.context = context;
        }
    }

    /**
     * The application context, set in onCreate.
     */
    static Context a() {
        return context;
    }
}
