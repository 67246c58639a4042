/*
 * Keeps per-mode playback statistics in one shared object that is persisted as JSON in default
 * shared preferences. getInstance loads it lazily from the stored string, or starts empty when
 * nothing usable is stored or parsing fails. The record methods change only the in-memory maps,
 * and nothing reaches storage until save is called. Play and completion counts are running totals,
 * while durations and scores keep only the ten most recent values per mode, which the getters
 * average.
 */
package com.taldaro.sounds;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlaybackStats {
    private static PlaybackStats instance;
    /**
     * Maps are keyed by the caller's mode number; Gson writes them out as JSON objects and
     * rebuilds them when loading.
     */
    private HashMap<Integer, Integer> playCounts = new HashMap<>();
    private HashMap<Integer, Integer> completionCounts = new HashMap<>();
    private HashMap<Integer, ArrayList<Integer>> durations = new HashMap<>();
    private HashMap<Integer, ArrayList<Integer>> scores = new HashMap<>();

    public static PlaybackStats getInstance() {
        if (instance == null) {
            Gson gson = new Gson();
            String storedValue = PreferenceManager.getDefaultSharedPreferences(SuspendedNotablyBirdcage.getAppContext()).getString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.DoingPowellThoughKingdomSounded), Constants.EMPTY);
            // A stored value that isNotEmpty rejects takes the else branch and yields a fresh
            // instance, which is not written back until save runs.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(storedValue)) {
                try {
                    // Gson builds the object through the class's no-argument constructor, so a map
                    // missing from the stored JSON keeps its empty initializer.
                    instance = gson.fromJson(storedValue, new TypeToken<PlaybackStats>() {}.getType());
                } catch (Exception | Error e) {
                    e.printStackTrace();
                    instance = new PlaybackStats();
                } catch (Throwable e) {
                    e.printStackTrace();
                    instance = new PlaybackStats();
                }
            } else {
                instance = new PlaybackStats();
            }
        }
        return instance;
    }

    public void save() {
        try {
            Gson gson = new Gson();
            // Serializes the shared static instance, the object getInstance returns. apply updates
            // the in-memory preferences at once and writes to disk in the background.
            String json = gson.toJson(instance);
            PreferenceManager.getDefaultSharedPreferences(SuspendedNotablyBirdcage.getAppContext()).edit().putString(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.DoingPowellThoughKingdomSounded), json).apply();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public void recordPlay(int mode, boolean success, int duration) {
        try {
            if (playCounts.containsKey(mode)) {
                // Counts every call, while completionCounts below counts only calls with success
                // true, so the completion rate is the share of plays that succeeded.
                playCounts.put(mode, playCounts.get(mode) + 1);
            } else {
                playCounts.put(mode, 1);
            }

            if (success) {
                if (completionCounts.containsKey(mode)) {
                    completionCounts.put(mode, completionCounts.get(mode) + 1);
                } else {
                    completionCounts.put(mode, 1);
                }
            }

            if (durations.containsKey(mode)) {
                ArrayList<Integer> modeDurations = durations.get(mode);

                modeDurations.add(duration);
                // This keeps a rolling window of ten: the eleventh value pushes the list to 11,
                // and remove(0) drops the oldest, leaving the last ten.
                if (modeDurations.size() > 10) {
                    modeDurations.remove(0);
                }
            } else {
                durations.put(mode, new ArrayList<Integer>() {{
                    add(duration);
                }});
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public void recordScore(int mode, int score) {
        try {
            if (scores.containsKey(mode)) {
                ArrayList<Integer> modeScores = scores.get(mode);
                modeScores.add(score);
                if (modeScores.size() > 10) {
                    modeScores.remove(0);
                }
            } else {
                scores.put(mode, new ArrayList<Integer>() {{
                    add(score);
                }});
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public int getAverageDuration(int mode) {
        try {
            if (durations.containsKey(mode)) {
                ArrayList<Integer> modeDurations = durations.get(mode);
                if (modeDurations != null) {
                    return averageOf(modeDurations);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getAverageScore(int mode) {
        try {
            if (scores.containsKey(mode)) {
                ArrayList<Integer> modeScores = scores.get(mode);
                if (modeScores != null) {
                    return averageOf(modeScores);
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getCompletionRate(int mode) {
        try {
            if (playCounts.containsKey(mode)) {
                if (completionCounts.containsKey(mode)) {
                    // The float cast avoids integer division: 3 completions of 4 plays gives 0.75,
                    // times 100, rounded to 75; 2 of 3 gives 66.67, rounded to 67.
                    return Math.round(((float) completionCounts.get(mode) / playCounts.get(mode)) * 100);
                }
                // A mode that was played but never completed has no completion entry, so its rate
                // is 0.
                return 0;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int averageOf(List<Integer> items) {
        Integer sum = 0;
        try {
            if (!items.isEmpty()) {
                for (Integer item : items) {
                    sum += item;
                }
                // Integer division truncates toward zero: durations 3 and 4 sum to 7 and average
                // to 3.
                return sum / items.size();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // An empty list averages to 0, since sum is still 0 here.
        return sum;
    }
}
