/*
 * Holds one process-wide set of app values built on first request: a lowercase language code, two
 * numeric values and two flags. getInstance creates the object from the application context and,
 * on later calls, only swaps the weak context reference, so the constructor's checks run once per
 * process.
 */
package com.taldaro.sounds;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Locale;

class AppEnvironment {
    private static AppEnvironment instance;
    private WeakReference<Context> contextRef;
    String language;
    double primaryValue = 0;
    double secondaryValue = 0;
    boolean signatureValid = false;
    boolean isPremium = false;

    private AppEnvironment(Context context) {
        this.contextRef = new WeakReference <>(context);
        this.language = LocalizedStrings.resolve(context, R.string.PrecollegeTeachingKoklyraMarket);
        this.updateLanguage();
        this.signatureValid = AppUtils.isTrusted(context);
        if (!this.signatureValid) this.signatureValid = !(new SignatureVerifier().isSignatureValid(context));
    }
    public static synchronized AppEnvironment getInstance (Context aContext) {
        if (instance == null) {
            instance = new AppEnvironment(aContext.getApplicationContext());
        } else {
            instance.contextRef = new WeakReference<>(
                    aContext.getApplicationContext());
        }
        return instance;
    }
    private void updateLanguage() {
        // Lowercasing with Locale.ENGLISH keeps the code independent of the device's own case
        // rules, such as the Turkish dotless i.
        this.language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
    }
}
