/*
 * Posts a report of the app version, OS, phone details, language and package name to a URL built
 * from string resources, off the main thread. onPreExecute and onPostExecute notify the optional
 * callback before and after. doInBackground hands its arguments to upload, and upload's response
 * string, or null after an IOException, is passed to the callback.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class ReportUploadTask extends AsyncTask {

    private final ResultCallback callback;
    /**
     * Held weakly, and upload dereferences it for every resource lookup, so the context must still
     * be reachable while the task runs.
     */
    private final WeakReference<Context> contextRef;

    ReportUploadTask(Context context, ResultCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.onStart();
        }
    }

    protected String upload(String... params) {

        // Arguments are positional: index 0 is the version, 1 the OS and 2 the phone info, so
        // fewer than three throws.
        final String version = params[0];

        final String os = params[1];

        final String phoneInfo = params[2];

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LocalizedStrings.resolve(contextRef.get(), R.string.TypicalRivalScholesSoundParticular), version);
        paramsMap.put(LocalizedStrings.resolve(contextRef.get(), R.string.TwelfthsPedalierEncyclopediaFluctuation), os);
        paramsMap.put(LocalizedStrings.resolve(contextRef.get(), R.string.OscillatorsPragueAgainstTextBent), AppEnvironment.getInstance(contextRef.get()).language);
        paramsMap.put(LocalizedStrings.resolve(contextRef.get(), R.string.DiameterShapesExpensive), phoneInfo);
        paramsMap.put(LocalizedStrings.resolve(contextRef.get(), R.string.OctavesSimplyMidiequippedMovesType), contextRef.get().getPackageName());
        paramsMap.put(LocalizedStrings.resolve(contextRef.get(), R.string.ConsolesDerivesCymbal), String.valueOf(185));

        try {
            final String url = LocalizedStrings.resolve(contextRef.get(), R.string.FactorsJazzfunkClassesNotesExtra)
                    + LocalizedStrings.resolve(contextRef.get(), R.string.GraduallyBeginningMultigigabyteAccepted);

            return ApiClient.postForm(url, paramsMap, null);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void deliverResult(String response) {
        // AsyncTask's own onPostExecute is called here rather than from the override below, which
        // only casts and forwards.
        super.onPostExecute(response);

        if (callback != null) {
            callback.onResult(response);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return upload((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((String) o);
    }

}
