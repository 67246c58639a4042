/*
 * Keeps two ordered chains of up to three integer modes, primary and secondary, each defaulting to
 * 1, 3, 2. loadModes reads each chain from the default shared preferences as a delimited string
 * and then normalizes both chains. nextPrimaryMode and nextSecondaryMode step through a chain one
 * slot at a time, and the store is a lazily created singleton.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class PlaybackModeStore {
    private static PlaybackModeStore instance;
    private int primaryFirst = 1;
    private int primarySecond = 3;
    private int primaryThird = 2;
    private int secondaryFirst = 1;
    private int secondarySecond = 3;
    private int secondaryThird = 2;

    private PlaybackModeStore() {
        normalizeModes();
    }

    public static PlaybackModeStore getInstance() {
        if (instance == null)
            instance = new PlaybackModeStore();
        return instance;
    }

    // Mode 3 is dropped from both orders on Android 6.0 and older
    private void normalizeModes() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (primaryFirst == 3) {
                primaryFirst = primarySecond; primarySecond = primaryThird; primaryThird = -1;
            } else if (primarySecond == 3) {
                primarySecond = primaryThird; primaryThird = -1;
            } else if (primaryThird == 3) {
                primaryThird = -1;
            }
            if (secondaryFirst == 3) {
                secondaryFirst = secondarySecond; secondarySecond = secondaryThird; secondaryThird = -1;
            } else if (secondarySecond == 3) {
                secondarySecond = secondaryThird; secondaryThird = -1;
            } else if (secondaryThird == 3) {
                secondaryThird = -1;
            }
        }
    }

    void loadModes(Context context) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String value = prefs.getString(LocalizedStrings.resolve(context, R.string.UrbanJoelCymbalFacilitated), LocalizedStrings.resolve(context, R.string.VariationTestedBecameOrder));
            String[] parts = value.split(LocalizedStrings.resolve(context, R.string.LargelyAcademyVibrationalAddingEnhance));
            // A value that does not split into exactly three parts leaves the chain unchanged; a
            // non-numeric part throws inside the try, but slots parsed before it keep their new
            // values.
            if (parts.length == 3) {
                primaryFirst = Integer.parseInt(parts[0]);
                primarySecond = Integer.parseInt(parts[1]);
                primaryThird = Integer.parseInt(parts[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String value = prefs.getString(LocalizedStrings.resolve(context, R.string.PairsOutPlasticDistortion), LocalizedStrings.resolve(context, R.string.OperatedThroughBraces));
            String[] parts = value.split(LocalizedStrings.resolve(context, R.string.LargelyAcademyVibrationalAddingEnhance));
            if (parts.length == 3) {
                secondaryFirst = Integer.parseInt(parts[0]);
                secondarySecond = Integer.parseInt(parts[1]);
                secondaryThird = Integer.parseInt(parts[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Normalizing again applies the removal rule to stored values as well, which could contain
        // 3.
        normalizeModes();
    }

    /**
     * Returns the slot after currentMode, or -1 when currentMode is the last slot or absent; with
     * 1, 3, 2, passing 3 gives 2 and passing 2 gives -1. If two slots hold the same value, the
     * earlier one wins.
     */
    int nextPrimaryMode(int currentMode) {
        if (currentMode == primaryFirst) return primarySecond;
        if (currentMode == primarySecond) return primaryThird;
        return -1;
    }

    /**
     * Same stepping as nextPrimaryMode, over the secondary chain.
     */
    int nextSecondaryMode(int currentMode) {
        if (currentMode == secondaryFirst) return secondarySecond;
        if (currentMode == secondarySecond) return secondaryThird;
        return -1;
    }

    int getPrimaryFirst() { return primaryFirst; }
    int getSecondaryFirst() { return secondaryFirst; }
}
