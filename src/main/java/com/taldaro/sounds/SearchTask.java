package com.taldaro.sounds;

import android.os.AsyncTask;

/**
 * The search list only keeps and cancels it.
 */
class SearchTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}
