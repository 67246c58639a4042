package com.taldaro.sounds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test helpers: a device-like signed package, the main looper run until a condition holds.
 */
class TestSupport {
    private static StandInServer server;

    /**
     * The stand-in server on the port the resources name, started once for the whole run.
     */
    static synchronized StandInServer server() throws IOException {
        if (server == null) server = StandInServer.start(18765);
        server.useSettings();
        return server;
    }

    /**
     * Runs the main looper for about the given time, letting background work post its results.
     */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * What a device gives every installed app and Robolectric leaves out: a signing certificate
     * (not the trusted one, so the licence check keeps failing), the manifest's providers and free
     * storage.
     */
    @SuppressWarnings("unchecked")
    static Context host() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        try {
            // FileProvider keeps the roots of the first test's folders in a static cache.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ShadowStatFs.registerStats(UiUtils.getDownloadPath(context), 100000, 50000, 50000);
        return context;
    }

    /**
     * The host, with the app's state as it is once the licence check has passed: the jobs behind
     * the check begin here.
     */
    static Context behindCheck() {
        Context context = host();
        AppEnvironment.getInstance(context).signatureValid = false;
        return context;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            sleep(20);
        }
    }
}
