package com.taldaro.sounds;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;

class AppSupport {

    /**
     * The source ids switched off through SourceRegistry.setSourceState.
     */
    static ArrayList<Integer> loadSkipList(Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (String id : androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(LocalizedStrings.resolve(context, R.string.JerrySolosRevealingRareRate), new HashSet<>())) {
            ids.add(Integer.parseInt(id));
        }
        return ids;
    }
}
