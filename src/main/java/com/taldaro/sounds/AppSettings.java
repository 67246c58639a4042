package com.taldaro.sounds;

import android.content.Context;

class AppSettings {

    static boolean isPreferredResolutionEnabled(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(LocalizedStrings.resolve(context, R.string.pref_preferred_resolution), true);
    }

    static boolean isPreferredResolutionFallbackEnabled(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(LocalizedStrings.resolve(context, R.string.pref_resolution_fallback), false);
    }

    /**
     * Strategies are the source ids, so an unsupported strategy is a switched-off source.
     */
    static void setStrategyUnsupported(Context context, int strategy, boolean unsupported) {
        SourceRegistry.setSourceState(context, strategy, unsupported);
    }
}
