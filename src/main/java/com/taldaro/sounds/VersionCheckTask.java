/*
 * Fetches a version number as text from a resolved URL, stores or clears a flag preference based
 * on it, and tells the listener whether the number is above 185. The context is held weakly, so it
 * can be gone by the time the task runs. In that case resolve or the preference calls can throw
 * NullPointerException, which is caught and yields false.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

class VersionCheckTask extends AsyncTask<Void, Void, Boolean> {
    private final WeakReference<Context> contextRef;
    private final VersionCallback listener;

    interface VersionCallback {
        void onStart();
        void onResult(boolean newerVersion);
    }

    VersionCheckTask(Context context, VersionCallback listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            final String url = LocalizedStrings.resolve(contextRef.get(), R.string.FactorsJazzfunkClassesNotesExtra) + LocalizedStrings.resolve(contextRef.get(), R.string.StringingParlorGenresFifth);
            try {
                String ver = ApiClient.get(url);
                if (ver != null) {
                    // A reply of exactly -2 sets the flag to true and any other number removes it.
                    // A non-numeric reply throws NumberFormatException before either step happens.
                    if (Integer.parseInt(ver) == -2) {
                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(contextRef.get()).edit().putBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.CoincideClothBeamsWritten), true).apply();
                    } else {
                        androidx.preference.PreferenceManager.getDefaultSharedPreferences(contextRef.get()).edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.CoincideClothBeamsWritten)).apply();
                    }
                    // For example, 186 gives true while 185 or -2 gives false. Every other path,
                    // errors included, falls through to false.
                    if (Integer.parseInt(ver) > 185) return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean newerVersion) {
        super.onPostExecute(newerVersion);
        listener.onResult(newerVersion);
    }
}
