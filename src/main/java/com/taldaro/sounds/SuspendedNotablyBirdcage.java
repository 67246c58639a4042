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
    }

    /**
     * The application context, set in onCreate.
     */
    static Context getAppContext() {
        return context;
    }
}
