/*
 * Runs a once-a-day settings exchange with a server in the background. The request carries usage
 * counters and is encrypted with AesCipher, and the reply is cached in default SharedPreferences
 * together with the cipher key and the fetch time. fetchSettings runs on the worker thread: it
 * either takes the cached reply when it was stored on the same calendar day under the same key, or
 * posts a new request, adjusts the reply and encrypts it again. applySettings then runs on the
 * main thread: it stores fresh replies, decrypts them and reads the JSON into preferences,
 * AppEnvironment flags, Constants.flagB, SourceRegistry and the MainActivity UI. fetchSettings
 * clears the shared saveEnabled field for cached replies, so applySettings neither rewrites the
 * cache nor applies the stored fields again.
 */
package com.taldaro.sounds;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Integer arguments go to fetchSettings, and the String result is the reply that onPostExecute
 * hands to applySettings; that reply may be null.
 */
class SettingsSyncTask extends AsyncTask<Integer, Void, String> {
    /**
     * Held weakly so that an Activity passed in as context can still be collected while the
     * request runs; each use calls get() again.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Default shared preferences, looked up once in the constructor; every cache entry and counter
     * this task touches lives here.
     */
    private final SharedPreferences prefs;
    /**
     * Optional; every call on it is guarded by a null check.
     */
    private ResultCallback listener;
    /**
     * Starts true. fetchSettings sets it false when it returns the cached reply, and applySettings
     * does the same when it falls back to the cache. The stored reply, key and time are then not
     * overwritten, and the block of stored fields runs only for a fresh reply.
     */
    private boolean saveEnabled = true;

    /**
     * Set to 1 by the constructor and sent as a string in the request, under the same key that
     * applySettings later reads the command from.
     */
    private final int mode;
    /**
     * Needs a live context, because the preferences are resolved from contextRef.get() right away.
     */
    SettingsSyncTask(Context context, ResultCallback listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.mode = 1;

        this.prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.contextRef.get());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    @Override
    protected String doInBackground(Integer... args) {
        // All disk and network work happens here on the worker thread; the returned string goes to
        // onPostExecute.
        return fetchSettings(args);
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the main thread, which the dialog, toolbar and Activity calls in applySettings
        // need; a null here makes applySettings fall back to the cache.
        applySettings(response);
    }

    /**
     * Returns one of four things: a resource string when the signature is already valid, the
     * cached reply, null when the POST fails or the reply lacks the command key, or the adjusted
     * reply, which is hex-encrypted when decryption worked and plain JSON when it did not.
     */
    protected String fetchSettings(Integer... args) {
        // When AppEnvironment already reports signatureValid, no request is sent and a fixed
        // resource string becomes the result.
        if (AppEnvironment.getInstance(contextRef.get()).signatureValid) {
            return LocalizedStrings.resolve(contextRef.get(), R.string.GroupOutfittedAlfredCrosshandMoment);
        }
        Calendar now = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        // Reads the stored fetch time, which defaults to 0 when nothing was saved; 0 falls in
        // 1970, so the same-day test below fails and a request is made.
        last.setTimeInMillis(prefs.getLong(LocalizedStrings.resolve(contextRef.get(), R.string.InterfacesEavestaffBulwark), 0));
        // Cleared only when the reply cannot be decrypted; it decides below whether the adjusted
        // reply is encrypted again before it is returned.
        boolean decrypted = true;
        AesCipher cipher = new AesCipher();
        // Reuse the cached response if it was fetched today with the current key
        if (now.get(Calendar.YEAR) == last.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)
                && cipher.getKey().equals(prefs.getString(LocalizedStrings.resolve(contextRef.get(), R.string.GainedMechanicsConductorsPassagesInhome), Constants.EMPTY))) {
            // Marking the result as cached keeps applySettings from saving it again with a new
            // timestamp and from applying the stored fields again. Example: stored at 09:00 and
            // now 17:00 on the same date, so the cache is used; stored at 23:59 yesterday and now
            // 00:01, so DAY_OF_YEAR differs and a fetch is made.
            saveEnabled = false;
            // May be null if no reply was ever stored; applySettings then finds the cache empty as
            // well and reports null.
            return prefs.getString(LocalizedStrings.resolve(contextRef.get(), R.string.WippenModuleServesNave), null);
        }
        // The form has two fields: one carries the whole JSON payload, encrypted and hex-encoded,
        // and the other the package name.
        final Map<String, String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        try {
            // The payload holds the mode, the number 185, the device language code, the per-source
            // counters as one string, two totals as a nested object and the literal "release".
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.NeedEllingtonsCastingIdentical), String.valueOf(mode));
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.PageConklinHarshnessMonopoly), String.valueOf(185));
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.ClassesReleasedInefficientTeaching), Locale.getDefault().getLanguage());
            // Both counter reads pass reset false here; the counters are cleared only after the
            // POST succeeds.
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.IncreasesExpensiveSatisfyDorothyFlash), serializeCounters(prefs, false));
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds), collectCounters(prefs, false));
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.VersionCopperwoundTransposingPhysics), "release");

            // If encryption throws, the catch leaves params without this field and without the
            // package name, and the POST below still goes out.
            params.put(LocalizedStrings.resolve(contextRef.get(), R.string.TheodoreBeingIncorporatedCreates), AesCipher.toHex(cipher.encrypt(jsonObject.toString())));
            params.put(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds), "com.taldaro.sounds");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String response = null;
        // The endpoint is built by joining two resource strings.
        String url = LocalizedStrings.resolve(contextRef.get(), R.string.FactorsJazzfunkClassesNotesExtra) + LocalizedStrings.resolve(contextRef.get(), R.string.PropertyQuartertoneInventoryWindmills);
        try {
            response = ApiClient.postForm(url, params, null);
            // The counters sent start again only once the request went through.
            serializeCounters(prefs, true);
            collectCounters(prefs, true);
        } catch (IOException e) {
            e.printStackTrace();
            // Counters are not reset on this path, so the next request sends them again together
            // with any new counts.
            return null;
        }
        try {
            // A reply that fails to decrypt keeps its raw text and is still parsed as JSON below;
            // decrypted=false then keeps it unencrypted on return, and applySettings tolerates the
            // same decrypt failure.
            response = new String(cipher.decrypt(response));
        } catch (Exception e) {
            decrypted = false;
            e.printStackTrace();
        }
        JSONObject json = null;
        if (response != null) {
            try {
                json = new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only a parsed reply that carries the command key is passed on; unparseable text or a
        // reply without that key returns null, which makes applySettings use the cache.
        if (json != null && json.has(LocalizedStrings.resolve(contextRef.get(), R.string.NeedEllingtonsCastingIdentical))) {
            try {
                // When the reply's boolean is true but ApiClient.isOk rejects its string, the
                // boolean is forced to false and the string is replaced by a resource string
                // before caching, so applySettings and the toolbar code see the corrected pair.
                if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.NeedEllingtonsCastingIdentical)) &&
                        json.has(LocalizedStrings.resolve(contextRef.get(), R.string.InnerWessellInterval)) &&
                        json.has(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds)) &&
                        json.getBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.InnerWessellInterval)) &&
                        !ApiClient.isOk(json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds)))) {
                    json.remove(LocalizedStrings.resolve(contextRef.get(), R.string.InnerWessellInterval));
                    json.put(LocalizedStrings.resolve(contextRef.get(), R.string.InnerWessellInterval), false);

                    json.remove(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds));
                    json.put(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds), LocalizedStrings.resolve(contextRef.get(), R.string.RetainsJoplinExternal));
                }
                // Serialised again whether or not the rewrite happened; if any read above throws,
                // the previously decrypted text is kept.
                response = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (decrypted) {
                try {
                    // Encrypting again gives the cached copy the same form as the server's reply,
                    // so applySettings decrypts cached and fresh replies the same way.
                    response = AesCipher.toHex(cipher.encrypt(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response;
        }
        return null;
    }

    /**
     * Builds one flat string holding two counters per source index. With n sources, the first n
     * entries use the first prefix and the next n use the second, each written as prefix + index +
     * separator + stored int (0 when unset) + delimiter. With 2 sources this gives four entries
     * with indexes 0, 1, 0, 1.
     */
    private String serializeCounters(SharedPreferences prefs, boolean reset) {
        String result = Constants.EMPTY;
        // Only the number of source ids matters here; the indexes run from 0 to length-1, not over
        // the id values.
        int[] sourceIds = SourceRegistry.getSourceIds(contextRef.get());
        for (int i = 0; i < sourceIds.length; i++) {
            result += LocalizedStrings.resolve(contextRef.get(), R.string.MinipianoOxfordNumberFrequently) + i + LocalizedStrings.resolve(contextRef.get(), R.string.ExpressivePrecollegePedagoguesLanhamDesigned) + prefs.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.MinipianoOxfordNumberFrequently) + i, 0) + LocalizedStrings.resolve(contextRef.get(), R.string.LargelyAcademyVibrationalAddingEnhance);
        }
        for (int i = 0; i < sourceIds.length; i++) {
            result += LocalizedStrings.resolve(contextRef.get(), R.string.IncreasesExpensiveSatisfyDorothyFlash) + i + LocalizedStrings.resolve(contextRef.get(), R.string.ExpressivePrecollegePedagoguesLanhamDesigned) + prefs.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.IncreasesExpensiveSatisfyDorothyFlash) + i, 0) + LocalizedStrings.resolve(contextRef.get(), R.string.LargelyAcademyVibrationalAddingEnhance);
        }
        // Reset writes 0 to every counter just read, with one apply per key.
        if (reset) {
            for (int i = 0; i < sourceIds.length; i++) {
                prefs.edit().putInt(LocalizedStrings.resolve(contextRef.get(), R.string.MinipianoOxfordNumberFrequently) + i, 0).apply();
            }
            for (int i = 0; i < sourceIds.length; i++) {
                prefs.edit().putInt(LocalizedStrings.resolve(contextRef.get(), R.string.IncreasesExpensiveSatisfyDorothyFlash) + i, 0).apply();
            }
        }
        return result;
    }

    /**
     * Reads two stored ints (0 when absent) into a JSON object, under keys that differ from the
     * preference keys they come from; reset removes both entries, which then read back as 0.
     */
    private JSONObject collectCounters(SharedPreferences prefs, boolean reset) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.AccidentalsMakeDesiredTechnicians),
                    prefs.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.ArrangementsInterpretationLeverHenriTenser), 0)
            );
            jsonObject.put(LocalizedStrings.resolve(contextRef.get(), R.string.MinipianoOxfordNumberFrequently),
                    prefs.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.DanglingBehindJackFine), 0)
            );
            if (reset) {
                // Both removals share one editor, so they are applied together.
                prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.ArrangementsInterpretationLeverHenriTenser))
                        .remove(LocalizedStrings.resolve(contextRef.get(), R.string.DanglingBehindJackFine)).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Stores a fresh reply first, then decrypts and parses it. Everything after the null check
     * sits inside one try, so a missing command key or malformed JSON skips all later steps and
     * the listener callback.
     */
    protected void applySettings(String response) {
        // A null result falls back to the stored reply, which is accepted only when it exists and
        // was stored under the current cipher key; otherwise the listener gets onResult(null) and
        // nothing else happens.
        if (response == null) {
            response = prefs.getString(LocalizedStrings.resolve(contextRef.get(), R.string.WippenModuleServesNave), null);
            if (response == null || !new AesCipher().getKey().equals(prefs.getString(LocalizedStrings.resolve(contextRef.get(), R.string.GainedMechanicsConductorsPassagesInhome), null))) {
                if (this.listener != null) {
                    this.listener.onResult(null);
                }
                return;
            } else {
                // The reply came from the cache, so it is not saved again and the block of stored
                // fields below is skipped.
                saveEnabled = false;
            }
        }
        try {
            AesCipher cipher = new AesCipher();
            if (saveEnabled) {
                // Reply, cipher key and current time are stored as a trio that fetchSettings
                // compares for its same-day test; they are written before parsing, so a reply that
                // later fails to parse is still cached.
                prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.WippenModuleServesNave), response).apply();
                prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.GainedMechanicsConductorsPassagesInhome), cipher.getKey()).apply();
                prefs.edit().putLong(LocalizedStrings.resolve(contextRef.get(), R.string.InterfacesEavestaffBulwark), System.currentTimeMillis()).apply();
            }

            try {
                // A decrypt failure leaves the text unchanged, so a plain JSON reply, as
                // fetchSettings returns when it could not decrypt, still parses.
                response = new String(cipher.decrypt(response));
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject json = new JSONObject(response);
            // This read is required: getInt throws if the key is missing or not numeric, and the
            // outer catch then skips every step below.
            int command = json.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.NeedEllingtonsCastingIdentical));

            // A positive value marks the app as premium with a valid signature. Removing the
            // stored time makes the next same-day test fail, though fetchSettings checks
            // signatureValid first and returns the resource string before reaching that test.
            if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.CoveringEfficientlyProcessingRightKeith)) && json.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.CoveringEfficientlyProcessingRightKeith)) > 0) {
                AppEnvironment.getInstance(contextRef.get()).isPremium = true;
                AppEnvironment.getInstance(contextRef.get()).signatureValid = true;

                Constants.flagB = false;
                prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.InterfacesEavestaffBulwark)).apply();
            }

            // This block runs only for a fresh reply. The first seven fields each sit in their own
            // try, so one bad value does not stop the rest; the later blocks rely on the outer
            // catch.
            if (saveEnabled) {
                try {
                    if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.NeededPaduaTriggerHighquality))) {
                        String video = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.NeededPaduaTriggerHighquality));
                        // The value arrives as Base64 without line wraps; its bytes are taken
                        // using the charset named by a resource string, and the decoded bytes
                        // become a string in the platform default charset.
                        video = new String(Base64.decode(video.getBytes(LocalizedStrings.resolve(contextRef.get(), R.string.WellknownVariantUniversityDances)), Base64.NO_WRAP));
                        prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.NamedDolgeCeus), video).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.TensionsSteinwayHardening))) {
                        String site = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.TensionsSteinwayHardening));
                        prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.TensionsSteinwayHardening), site).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.ShapeOthersFrictionBending))) {
                        String typology = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.ShapeOthersFrictionBending));
                        prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.ShapeOthersFrictionBending), typology).apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.ReplacedIsomorphicCreatedDecays))) {
                        String catUrl = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.ReplacedIsomorphicCreatedDecays));
                        // An empty string removes the stored key instead of saving "", so readers
                        // find it absent; the next three fields follow the same rule.
                        if (catUrl.length() > 0) {
                            prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.ReplacedIsomorphicCreatedDecays), catUrl).apply();
                        } else {
                            prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.ReplacedIsomorphicCreatedDecays)).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.MatchVolumeDetailed))) {
                        String siteUrl = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.MatchVolumeDetailed));
                        if (siteUrl.length() > 0) {
                            prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.MatchVolumeDetailed), siteUrl).apply();
                        } else {
                            prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.MatchVolumeDetailed)).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.WidespreadUnderCarefully))) {
                        String s = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.WidespreadUnderCarefully));
                        if (s.length() > 0) {
                            prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.WidespreadUnderCarefully), s).apply();
                        } else {
                            prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.WidespreadUnderCarefully)).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.WireOstinatoGeneralized))) {
                        String rate = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.WireOstinatoGeneralized));
                        if (rate.length() > 0) {
                            prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.WireOstinatoGeneralized), rate).apply();
                        } else {
                            prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.WireOstinatoGeneralized)).apply();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.SoundboardMuteEvocatively))) {
                    String siteList = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.SoundboardMuteEvocatively));
                    if (siteList != null) {
                        Set<String> set = new HashSet<>();
                        for (String url : siteList.split(LocalizedStrings.resolve(contextRef.get(), R.string.LargelyAcademyVibrationalAddingEnhance))) {
                            // Pieces of three characters or fewer are dropped, which also discards
                            // empty pieces left by doubled delimiters; the set replaces the stored
                            // one, and SourceRegistry reloads from it afterwards.
                            if (url.length() > 3) {
                                set.add(url);
                            }
                        }
                        prefs.edit().putStringSet(LocalizedStrings.resolve(contextRef.get(), R.string.ObjectsContemporaryVilleneuvelesavignonOutfitted), set).apply();
                        SourceRegistry.reloadBulkSites(contextRef.get());
                    }
                }

                if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.CiteMozartsCollectionMakingAbove))) {
                    String sentIds = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.CiteMozartsCollectionMakingAbove));
                    // The ids arrive as a single delimited string.
                    String[] sentIdArray = sentIds.split(LocalizedStrings.resolve(contextRef.get(), R.string.LargelyAcademyVibrationalAddingEnhance));

                    String existingIds = prefs.getString(LocalizedStrings.resolve(contextRef.get(), R.string.ChordophoneEvocativelyHungarian), null);
                    StringBuilder builder = new StringBuilder();
                    if (existingIds != null) {
                        // Keep only the ids that are both stored and still sent by the server
                        String[] existingIdArray = existingIds.split(LocalizedStrings.resolve(contextRef.get(), R.string.LargelyAcademyVibrationalAddingEnhance));
                        // The result keeps the order of the sent list; entries are compared after
                        // trimming but appended as sent. Example: sent 5, 7, 9 and stored 3, 5, 9
                        // give 5 and 9.
                        for (int i = 0; i < sentIdArray.length; i++) {
                            for (int j = 0; j < existingIdArray.length; j++) {
                                if (existingIdArray[j].trim().equals(sentIdArray[i].trim())) {
                                    builder.append(sentIdArray[i]).append(LocalizedStrings.resolve(contextRef.get(), R.string.LargelyAcademyVibrationalAddingEnhance));
                                    break;
                                }
                            }
                        }

                        if (builder.length() > 0) {
                            // Dropping the last character removes the trailing delimiter, which
                            // holds only while that delimiter is a single character.
                            builder.setLength(builder.length() - 1);
                        }
                        prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.ChordophoneEvocativelyHungarian), builder.toString()).apply();
                    } else {
                        // With nothing stored yet, the sent list is stored whole.
                        prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.ChordophoneEvocativelyHungarian), sentIds).apply();
                    }
                }

                try {
                    // A runner built for an empty DownloadItem reports its step count; when that
                    // count differs from the number of registered source ids, SourceRegistry
                    // resets its sources.
                    StepRunner runner = new StepRunner(new DownloadItem(Constants.EMPTY), contextRef.get(), true);
                    if (SourceRegistry.getSourceIds(contextRef.get()).length != runner.stepCount()) {
                        SourceRegistry.resetSources(contextRef.get());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This key is cleared on every fresh reply, before the optional list below is
                // applied.
                prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.JerrySolosRevealingRareRate)).apply();
                if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.LesReplicaModel))) {
                    try {
                        for (String s : json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.LesReplicaModel)).split(LocalizedStrings.resolve(contextRef.get(), R.string.LargelyAcademyVibrationalAddingEnhance))) {
                            // isNumeric accepts only plain digit strings, so empty pieces and
                            // signed values such as -1 are skipped. A digit string too large for
                            // int throws NumberFormatException, which is caught below and ends the
                            // loop at that piece.
                            if (org.apache.commons.lang3.StringUtils.isNumeric(s)) {
                                SourceRegistry.setSourceState(contextRef.get(), Integer.parseInt(s), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Requires all four keys, an int above 185 (the same number the request sends) and
                // a MainActivity context; the values are copied to preferences and the toolbar
                // title is updated from the string and the boolean.
                if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.ConsolesDerivesCymbal)) && json.has(LocalizedStrings.resolve(contextRef.get(), R.string.ReconditionedDirectionsInterpretationChopinLies))
                        && json.has(LocalizedStrings.resolve(contextRef.get(), R.string.InnerWessellInterval)) && json.has(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds)) &&
                        json.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.ConsolesDerivesCymbal)) > 185 &&
                        contextRef.get() instanceof MainActivity) {
                    prefs.edit().putBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.StrikingMechanicalCapoFifthTeaching), true).apply();
                    prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.ImplementationMusiciansDecoratedIllegal), json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds))).apply();
                    // This is the boolean that fetchSettings may have forced to false when
                    // ApiClient.isOk rejected the string.
                    prefs.edit().putBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.PianoteqModerndayWavelengthsFunk), json.getBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.InnerWessellInterval))).apply();
                    prefs.edit().putInt(LocalizedStrings.resolve(contextRef.get(), R.string.StandingPreferencesDoublingMakeParticular), json.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.ConsolesDerivesCymbal))).apply();
                    prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.GluedRaisedWellestablished), json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.ReconditionedDirectionsInterpretationChopinLies))).apply();

                    ((MainActivity) contextRef.get()).updateToolbarTitle(json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds)), json.getBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.InnerWessellInterval)));
                }

                if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.UrbanJoelCymbalFacilitated))) {
                    // Stored as sent; unlike the URL fields above, an empty value is not turned
                    // into a removal.
                    String primaryModes = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.UrbanJoelCymbalFacilitated));
                    prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.UrbanJoelCymbalFacilitated), primaryModes).apply();
                }

                if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.PairsOutPlasticDistortion))) {
                    String secondaryModes = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.PairsOutPlasticDistortion));
                    prefs.edit().putString(LocalizedStrings.resolve(contextRef.get(), R.string.PairsOutPlasticDistortion), secondaryModes).apply();
                }
            }

            // Runs for fresh and cached replies alike. A value of -1 sets signatureValid, clears
            // Constants.flagB and drops the stored time; any other value sets flagB and is stored
            // unless it is 1 (3 is stored, 1 is not). The listener gets the value only when this
            // key is present.
            if (json.has(LocalizedStrings.resolve(contextRef.get(), R.string.AroundReplicasViewer))) {
                int value = json.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.AroundReplicasViewer));
                if (value == -1) {
                    AppEnvironment.getInstance(contextRef.get()).signatureValid = true;

                    Constants.flagB = false;
                    prefs.edit().remove(LocalizedStrings.resolve(contextRef.get(), R.string.InterfacesEavestaffBulwark)).apply();
                } else {
                    if (value != 1) {
                        prefs.edit().putInt(LocalizedStrings.resolve(contextRef.get(), R.string.AroundReplicasViewer), value).apply();
                    }
                    Constants.flagB = true;
                }

                if (this.listener != null) {
                    this.listener.onResult(value);
                }
            }

            // default is listed first but only matches commands other than 1 and 2; such commands
            // end processing here.
            switch (command) {
                default:
                    break;
                case 1:
                    final int noticeId = json.getInt(LocalizedStrings.resolve(contextRef.get(), R.string.BandsShowingBending));
                    // A notice the user declined earlier with the negative button is skipped by
                    // its id, and returning ends applySettings.
                    if (prefs.getBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.TogetherUsefulRepedalling) + noticeId, false)) {
                        return;
                    }

                    // The dialog cannot be cancelled, so one of the three buttons must close it;
                    // the title, message, button labels and link all come from the reply.
                    androidx.appcompat.app.AlertDialog alertbox = new androidx.appcompat.app.AlertDialog.Builder(contextRef.get())
                            .setTitle(json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.ReservedAreasSympathetically)))
                            .setMessage(json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.SynthesizerExcellentFrom)))
                            .setCancelable(false)
                            .setPositiveButton(json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.FullerPianomakingPlayersQuartersawn)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                        String url = json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.EnharmonicDuringWorlds));

                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        // Opens the reply's URL with ACTION_VIEW; errors such as a
                                        // missing field or no app to handle the link are caught
                                        // and logged.
                                        contextRef.get().startActivity(i);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNeutralButton(json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.HoughtonMarylandSince)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing this way records nothing, so the notice appears
                                    // again on a later run.
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.PassagesTonalFoot)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stores a per-notice flag (prefix + id), which the check
                                    // above reads to suppress this id from then on.
                                    prefs.edit().putBoolean(LocalizedStrings.resolve(contextRef.get(), R.string.TogetherUsefulRepedalling) + noticeId, true).apply();
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    // The dialog is shown only from an Activity that is not finishing; with any
                    // other context it is built but never displayed.
                    if (contextRef.get() instanceof Activity) {
                        if (!((Activity) contextRef.get()).isFinishing()) {
                            alertbox.show();
                        }
                    }
                    break;
                case 2:
                    try {
                        // When the field matches this app's own package, processing ends; a
                        // missing field is caught and falls through to the install screen.
                        if (json.getString(LocalizedStrings.resolve(contextRef.get(), R.string.OctavesSimplyMidiequippedMovesType)).equals(contextRef.get().getPackageName())) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ((MainActivity) contextRef.get()).showInstallScreen(json);
                    break;
            }
        } catch (Exception e) {
            // Any failure after the null check ends applySettings here with only a logged trace;
            // steps already done stay done.
            e.printStackTrace();
        }
    }
}
