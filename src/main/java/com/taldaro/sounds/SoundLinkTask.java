/*
 * Runs a two-request lookup off the main thread. It builds a request URL from resolved resource
 * strings and a decoded path, and matches the response against a resolved regex. It then fetches
 * the playlist that the match points to and turns each marked entry into one line of text, paired
 * with a label built from the title and media id. onPreExecute and onPostExecute report start,
 * link or failure to the LinkCallback.
 */
package com.taldaro.sounds;

import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SoundLinkTask extends AsyncTask<String, Void, String[]> {
    private final LinkCallback callback;

    interface LinkCallback {
        void onStart();
        void onLink(String url, String title);
        void onFailure();
    }

    SoundLinkTask(LinkCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
        super.onPreExecute();
    }

    @Override
    protected String[] doInBackground(String... strings) {
        try {
            final String path = AppContextHolder.decodeUrl(strings[0], false, true);
            final String streamApiUrl = LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.AndEfficientlyResting) + LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.ExplicitNaviParis) +
                    LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.MoreoverTwoWiktionaryMeasures) + path;
            final String pageSource = ApiClient.get(streamApiUrl);
            if (pageSource != null) {
                Pattern pattern = Pattern.compile(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.BillDanceViolinFreely));
                Matcher matcher = pattern.matcher(pageSource);
                // Only the first match is used. The pattern must have three groups, in the order
                // media path, media id and title, or group() throws and the task returns null.
                if (matcher.find()) {
                    final String mediaUrl = matcher.group(1);
                    final String mediaId = matcher.group(2);
                    final String title = matcher.group(3);
                    final String m3u8Content = ApiClient.get(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.AndEfficientlyResting) + mediaUrl, null, null);
                    // A null or empty playlist falls through to the null return below.
                    if (m3u8Content != null && !m3u8Content.equals(Constants.EMPTY)) {
                        final StringBuilder url = new StringBuilder(Constants.EMPTY);
                        String remaining = m3u8Content;
                        // Each pass cuts remaining to begin at the next marker and then just after
                        // the first START_DELIMITER. It appends the text up to END_DELIMITER,
                        // followed by a newline.
                        while (remaining.contains(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.HarshnessExtendingPressureFanny))) {
                            remaining = remaining.substring(remaining.indexOf(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.HarshnessExtendingPressureFanny)));
                            remaining = remaining.substring(remaining.indexOf(Constants.START_DELIMITER) + 1);
                            url.append(remaining.substring(0, remaining.indexOf(Constants.END_DELIMITER))).append(Constants.NEWLINE);
                        }
                        return new String[]{url.append(Constants.NEWLINE).append(Constants.NEWLINE).toString(), title + Constants.SPACE + LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.StrengthWoodframedNotably) + Constants.SPACE + mediaId};
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a missing group or delimiter, ends in null and therefore in
            // onFailure.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String[] strings) {
        // Fails on null, and also when the collected text is nothing but NEWLINE values and
        // spaces. For example, a playlist with no marker yields just two NEWLINE values, which the
        // replace reduces to empty.
        if (strings == null || (strings.length == 2 && strings[0].replace(Constants.NEWLINE, Constants.EMPTY).trim().length() == 0)) {
            callback.onFailure();
        } else {
            callback.onLink(strings[0], strings[1]);
        }
        super.onPostExecute(strings);
    }
}
