package com.taldaro.sounds;

import java.util.ArrayList;

/**
 * What StreamListLoader reports to the search list.
 */
interface TaskCallback {
    void onFinished(boolean isRedirected);

    void onResult(ArrayList<DownloadItem> items, String query);

    void onListUpdated();

    void onError();
}
