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
     * Stops the stand-in server (the server is away); the next server() call starts it again.
     */
    static synchronized void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    /**
     * The texts of the latest dialog, if it is showing, joined by " | " (empty otherwise).
     */
    static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(android.view.View view) {
        if (view.getVisibility() != android.view.View.VISIBLE) return "";
        String out = view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0 ? ((android.widget.TextView) view).getText() + " | " : "";
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out += texts(((android.view.ViewGroup) view).getChildAt(i));
        return out;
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

    /**
     * The bytes the stand-in serves at the address.
     */
    static byte[] fetch(String url) throws IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The host in restricted mode, as the failing licence check leaves it (AppEnvironment is static,
     * so an earlier behindCheck in the same run is undone here).
     */
    static Context restricted() {
        Context context = host();
        AppEnvironment.getInstance(context).signatureValid = !new SignatureVerifier().isSignatureValid(context);
        return context;
    }

    /**
     * The titles of the built-in list (strings.xml ApproachDoverLisztTeaching).
     */
    static java.util.Set<String> builtInTitles(Context context) throws org.json.JSONException {
        java.util.Set<String> titles = new java.util.HashSet<>();
        org.json.JSONArray list = new org.json.JSONArray(context.getString(R.string.ApproachDoverLisztTeaching));
        for (int i = 0; i < list.length(); i++) titles.add(list.getJSONObject(i).getString("title"));
        return titles;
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
