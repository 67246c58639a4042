package com.taldaro.sounds;

import java.util.ArrayList;

/**
 * What StreamListLoader reports to the search list.
 */
interface TaskCallback {
    void onLoadStarted(boolean newSearch);

    void onResult(ArrayList<DownloadItem> items, String query);

    void onListUpdated();

    void onError();
}
