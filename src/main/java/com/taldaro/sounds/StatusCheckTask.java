/*
 * Checks in the background whether a fixed resolved address answers OK through ApiClient.isOk,
 * ignoring the execute arguments. After onStart, it reports onSuccess or onFailure to the listener
 * on the main thread.
 */
package com.taldaro.sounds;

import android.os.AsyncTask;

import java.net.HttpURLConnection;

class StatusCheckTask extends AsyncTask<String, Void, Integer> {
    private final StatusCallback listener;

    interface StatusCallback {
        void onStart();
        void onSuccess();
        void onFailure();
    }

    StatusCheckTask(StatusCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    @Override
    protected Integer doInBackground(String... strings) {
        final String link = LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.FactorsJazzfunkClassesNotesExtra);
        boolean exists = ApiClient.isOk(link);
        // A failed check yields null rather than another status code, which onPostExecute treats
        // as failure.
        return (exists) ? HttpURLConnection.HTTP_OK : null;
    }

    @Override
    protected void onPostExecute(Integer statusCode) {
        super.onPostExecute(statusCode);
        if (statusCode != null && statusCode == HttpURLConnection.HTTP_OK) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
