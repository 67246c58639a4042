/*
 * Keeps the download sources' settings in the default shared preferences, with every key resolved
 * through LocalizedStrings. The source order is stored as one separator-joined string:
 * getSourceIds parses it and falls back to the defaults, while resetSources writes the defaults
 * back with the same separator. The switched-off ids form a string set that setSourceState edits.
 * bulkSites is an in-memory copy of a stored set that only reloadBulkSites refreshes.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The download sources, which are StepRunner's step ids: their order, the ones switched off and
 * the bulk sites sent by the server.
 */
class SourceRegistry {
    /**
     * An id counts as known only when it lies in the range from 0 to this array's length minus
     * one.
     */
    private static final int[] DEFAULT_IDS = {0, 1, 2, 3, 4};

    /**
     * Static and shared; it stays empty until reloadBulkSites runs.
     */
    static final ArrayList<String> bulkSites = new ArrayList<>();

    /**
     * The stored order, or the default one when the stored list is missing or holds anything but
     * known ids.
     */
    static int[] getSourceIds(Context context) {
        String stored = prefs(context).getString(LocalizedStrings.resolve(context, R.string.ChordophoneEvocativelyHungarian), null);
        if (stored != null) {
            // String.split reads the separator as a regular expression, and it must match the one
            // resetSources joins with.
            String[] parts = stored.split(LocalizedStrings.resolve(context, R.string.LargelyAcademyVibrationalAddingEnhance));
            int[] ids = new int[parts.length];
            try {
                for (int i = 0; i < parts.length; i++) {
                    // Spaces around a part are trimmed, so " 2" parses as 2; a stored empty string
                    // gives one empty part, which fails here and falls back to the defaults.
                    ids[i] = Integer.parseInt(parts[i].trim());
                    // One unknown id throws away the whole stored list, e.g. a stored 7 gives back
                    // the defaults.
                    if (ids[i] < 0 || ids[i] >= DEFAULT_IDS.length) {
                        // A clone, so callers cannot change DEFAULT_IDS.
                        return DEFAULT_IDS.clone();
                    }
                }
                return ids;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return DEFAULT_IDS.clone();
    }

    static void resetSources(Context context) {
        StringBuilder order = new StringBuilder();
        for (int id : DEFAULT_IDS) {
            if (order.length() > 0) {
                order.append(LocalizedStrings.resolve(context, R.string.LargelyAcademyVibrationalAddingEnhance));
            }
            order.append(id);
        }
        prefs(context).edit().putString(LocalizedStrings.resolve(context, R.string.ChordophoneEvocativelyHungarian), order.toString()).apply();
    }

    /**
     * Adds the id to the switched-off ids, or takes it out.
     */
    static void setSourceState(Context context, int id, boolean disabled) {
        String key = LocalizedStrings.resolve(context, R.string.JerrySolosRevealingRareRate);
        // The set from getStringSet must not be modified, so the edit works on a copy.
        Set<String> off = new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
        if (disabled) {
            // Adding an id that is already off leaves the set unchanged.
            off.add(String.valueOf(id));
        } else {
            off.remove(String.valueOf(id));
        }
        prefs(context).edit().putStringSet(key, off).apply();
    }

    static void reloadBulkSites(Context context) {
        // Cleared first, so sites missing from the stored set do not linger.
        bulkSites.clear();
        bulkSites.addAll(prefs(context).getStringSet(LocalizedStrings.resolve(context, R.string.ObjectsContemporaryVilleneuvelesavignonOutfitted), new HashSet<>()));
    }

    private static SharedPreferences prefs(Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
