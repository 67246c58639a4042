/*
 * Turns a DownloadItem's sourceUrl into a stream URL using several independent strategies. Each
 * strategy is a static method that talks to remote endpoints through ApiClient or the NewPipe
 * extractor, and on success writes audioUrl, directAudioUrl or videoUrl and returns true. Every
 * endpoint, form key, header name, status value and regex comes from LocalizedStrings.resolve with
 * a string resource, so the code here fixes only the shape of each exchange. The job-based
 * strategies follow one pattern: submit a request, read an id from the JSON reply, then poll a
 * status URL with Thread.sleep between calls, refilling a retry budget when the reply moves on.
 * isValidUrl is the last check on each URL found, and every method blocks its thread for the
 * length of its network calls and sleeps.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.os.Build;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves stream URLs for a record through several fallback strategies.
 */
public class StreamUrlResolver {

    // Strategy 0: extracts a token from the source page, submits a job to a
    // remote service and polls it until it reports completion.
    static boolean resolveViaSignatureService(Context context, DownloadItem record)
            throws IOException, JSONException, InterruptedException {

        // Set before any network call, so record.strategy holds 0 even when the method returns
        // false or throws.
        record.strategy = 0;

        // The source URL is percent-encoded using a charset name read from resources, then
        // formatted into the page URL. The same string is later sent as a header on the POST and
        // on every poll.
        String youtubeUrl = String.format(
                LocalizedStrings.resolve(context, R.string.OttoPrimaryBradfordInsertTowards),
                URLEncoder.encode(record.sourceUrl, LocalizedStrings.resolve(context, R.string.WellknownVariantUniversityDances)));

        // Index 0 holds the page body. Index 1, going by the cast below, holds a List<String> of
        // values of the named response header, and it may be null.
        Object[] result = ApiClient.getWithHeader(
                youtubeUrl, LocalizedStrings.resolve(context, R.string.FramesSpringerMoreover));

        // A missing or misshapen result gives false instead of an exception.
        if (result == null || result.length != 2)
            return false;

        Pattern signaturePattern = Pattern.compile(
                LocalizedStrings.resolve(context, R.string.TermsGroupsSwellsControllerTolerant));
        // find accepts the first match anywhere in the body. The resolved pattern needs a capture
        // group, or group(1) throws.
        Matcher matcher = signaturePattern.matcher((String) result[0]);
        if (!matcher.find())
            return false;
        // result[0] is reused to hold the extracted token, because the page body is not read again
        // after this.
        result[0] = matcher.group(1);

        // The form mixes the fixed numbers 0, 10, 0 and 128, one fixed resource value, the source
        // URL, the record id and the token just extracted. HashMap keeps no order, so field order
        // in the body is whatever ApiClient produces.
        Map<String, String> formParams = new HashMap<>();
        formParams.put(LocalizedStrings.resolve(context, R.string.EventuallyRedirectsHardwood), String.valueOf(0));
        formParams.put(LocalizedStrings.resolve(context, R.string.TheodoreBeingIncorporatedCreates), String.valueOf(10));
        formParams.put(LocalizedStrings.resolve(context, R.string.IncreasesExpensiveSatisfyDorothyFlash), String.valueOf(0));
        formParams.put(LocalizedStrings.resolve(context, R.string.BenSebastianMaribel),
                LocalizedStrings.resolve(context, R.string.GroupShortenedPaperUniversity));
        formParams.put(LocalizedStrings.resolve(context, R.string.MapleMomentWealth), record.sourceUrl);
        formParams.put(LocalizedStrings.resolve(context, R.string.LoudlyRockUseAcquainted), record.id);
        formParams.put(LocalizedStrings.resolve(context, R.string.QueueClaimedOctaveMedallion), (String) result[0]);
        formParams.put(LocalizedStrings.resolve(context, R.string.FilesHughLastingScott), String.valueOf(128));

        Map<String, String> headers = new HashMap<>();

        // Each header value contributes only its leading name-and-value part. For example, a value
        // shaped nameAvalueBrest, with A and B the two separators, adds nameAvalueB followed by a
        // space. The joined string therefore ends with a trailing space.
        if (result[1] != null) {
            StringBuilder cookieBuilder = new StringBuilder();
            List<String> cookies = (List<String>) result[1];
            for (String cookie : cookies) {
                // split takes a regular expression. Each cookie must contain this separator and
                // also the second separator after it, otherwise parts[1] or the substring call
                // throws. The limit keeps a value's own separators, such as padding, in parts[1].
                String[] parts = cookie.split(LocalizedStrings.resolve(context, R.string.DigestAcousticalUnderOrtmann), 2);
                cookieBuilder.append(parts[0])
                        .append(LocalizedStrings.resolve(context, R.string.DigestAcousticalUnderOrtmann))
                        .append(parts[1].substring(0, parts[1].indexOf(LocalizedStrings.resolve(context, R.string.WellknownDenseBarPassagesBroader))))
                        .append(LocalizedStrings.resolve(context, R.string.WellknownDenseBarPassagesBroader))
                        .append(Constants.SPACE);
            }
            // The same joined string goes out as a header on the POST and on every poll, and it is
            // stored in record.cookies before the job is known to succeed.
            headers.put(LocalizedStrings.resolve(context, R.string.InchesIncreaseDerived), cookieBuilder.toString());
            record.cookies = cookieBuilder.toString();
        }
        // The page URL built above is added as a second header, so it is sent with the POST and
        // with every poll.
        headers.put(LocalizedStrings.resolve(context, R.string.HitchpinsBalanceAnythingAdvantageousRooms), youtubeUrl);

        String responseBody = ApiClient.postForm(
                LocalizedStrings.resolve(context, R.string.OskarPublishersAmplifiedMiscellaneous),
                formParams, headers);

        // getString throws JSONException when the id key is missing, and the exception propagates
        // to the caller.
        String jobId = new JSONObject(responseBody).getString(LocalizedStrings.resolve(context, R.string.RhodesGroundMonochord));

        // The job id and the current time in milliseconds fill the format, so no two poll URLs are
        // the same.
        String pollUrl = String.format(
                LocalizedStrings.resolve(context, R.string.LowPalmieriTendedHandicapMusicmaking),
                jobId, System.currentTimeMillis());

        String pollBody = ApiClient.getWithHeaders(pollUrl, headers);
        JSONObject pollJson = new JSONObject(pollBody);

        // Gives up after ten polls in a row without any change in the response
        int retries = 10;
        // The status is compared ignoring case. An unchanged body costs one retry, and a changed
        // body refills the budget to 10. A body that never changes ends the loop after 10 sleeps
        // of 1000 ms, about ten seconds. A body that changes on every poll keeps the loop running
        // with no upper bound.
        while (!pollJson.getString(LocalizedStrings.resolve(context, R.string.EveryTuneShiftsAestheticStretched))
                .equalsIgnoreCase(LocalizedStrings.resolve(context, R.string.PressedMmusEvaluative))
                && retries > 0) {
            Thread.sleep(1000);
            String newBody = ApiClient.getWithHeaders(
                    String.format(LocalizedStrings.resolve(context, R.string.LowPalmieriTendedHandicapMusicmaking),
                            jobId, System.currentTimeMillis()), headers);
            // The raw body text is compared, so a change in any field counts as progress, not only
            // a change in status.
            if (!newBody.equals(pollBody)) {
                retries = 10;
                pollBody = newBody;
                pollJson = new JSONObject(pollBody);
            } else {
                retries--;
            }
        }

        // Read whether the loop ended on completion or on running out of retries. If the key is
        // absent, getString throws.
        String finalUrl = pollJson.getString(LocalizedStrings.resolve(context, R.string.MapleMomentWealth));
        if (isValidUrl(finalUrl)) {
            record.audioUrl = finalUrl;
            return true;
        }
        return false;
    }

    // Strategy 1: asks a remote service for a worker host, starts a job there
    // and polls its progress until it reaches 100.
    static boolean resolveViaPolling(Context context, DownloadItem record)
            throws JSONException, IOException, InterruptedException,
            org.schabi.newpipe.extractor.exceptions.ExtractionException {

        // Set first, so the value stays 1 on every failure path.
        record.strategy = 1;

        String firstResponse = sendInitialRequest(context, record);
        JSONObject firstJson = new JSONObject(firstResponse);
        // Fails early when the response carries no id
        firstJson.getString(
                LocalizedStrings.resolve(context, R.string.DampPurchaseExistenceOwningInvisible));

        // sendPlayerRequest reads the same id key from firstJson again and posts it with another
        // action value.
        String secondResponse = sendPlayerRequest(context, firstJson);
        JSONObject secondJson = new JSONObject(secondResponse);
        // URLUtil.guessUrl turns the returned host value into a full URL and adds a scheme when
        // the value has none.
        String baseUrl = URLUtil.guessUrl(secondJson.getString(
                LocalizedStrings.resolve(context, R.string.LocatedPhonographReceive)));

        // For a non-HTTPS URL, every occurrence of one resource string is swapped for another,
        // because String.replace replaces them all.
        if (!URLUtil.isHttpsUrl(baseUrl)) {
            baseUrl = baseUrl.replace(
                    LocalizedStrings.resolve(context, R.string.RagtimeMechanicallyDistanceNumbersWhich),
                    LocalizedStrings.resolve(context, R.string.UserMentalPerManufacturersThus));
        }

        // refId is everything after the first separator. When no separator is present, indexOf
        // gives -1 and the +1 makes it 0, so the whole string becomes refId. For example, xSy with
        // separator S gives y.
        String queryString = buildQueryFromJson(context, secondJson, baseUrl);
        String refId = queryString.substring(
                queryString.indexOf(LocalizedStrings.resolve(context, R.string.DigestAcousticalUnderOrtmann)) + 1);

        String pollResponse = sendPollRequest(context, baseUrl, refId, queryString);
        JSONObject pollJson = new JSONObject(pollResponse);
        // A status of exactly 1 builds the result URL at once. Any other value starts the progress
        // polling.
        int status = pollJson.getInt(
                LocalizedStrings.resolve(context, R.string.ComposerpianistsKnowledgeHallsWeighsUsing));

        String resolvedUrl = null;

        if (status == 1) {
            resolvedUrl = String.format(
                    LocalizedStrings.resolve(context, R.string.UndersideWardSecondsSomewhat),
                    baseUrl, refId);
        } else {
            // A first progress request is sent with progress 0 before the loop starts.
            String progressResponse = sendProgressRequest(context, baseUrl, refId, 0);
            JSONObject progressJson = new JSONObject(progressResponse);

            // Gives up after five polls in a row without progress
            int retries = 5;
            int progress = 0;

            // Each pass sleeps 3000 ms and costs one retry, and a higher progress value refills
            // retries to 5. For example, readings 40, 40, 40, 40, 40, 40 after the start refill
            // once at 40, then end after five unchanged polls, about 15 s later. The loop also
            // stops once progress reaches 100 or more.
            while (retries > 0 && progress < 100) {
                Thread.sleep(3000);
                retries--;

                // The last known progress value is sent with each request.
                progressResponse = sendProgressRequest(context, baseUrl, refId, progress);
                progressJson = new JSONObject(progressResponse);
                int newProgress = progressJson.getInt(
                        LocalizedStrings.resolve(context, R.string.NaviPartialCymbalFanny));

                if (newProgress > progress) {
                    progress = newProgress;
                    retries = 5;
                }
            }

            // Only a final progress of exactly 100 builds the URL. Any other end leaves
            // resolvedUrl null, and isValidUrl rejects that.
            if (progress == 100) {
                resolvedUrl = String.format(
                        LocalizedStrings.resolve(context, R.string.UndersideWardSecondsSomewhat),
                        baseUrl, refId);
            }
        }

        // isValidUrl(null) is false, so the timeout case ends here with false.
        if (isValidUrl(resolvedUrl)) {
            record.audioUrl = resolvedUrl;
            return true;
        }
        return false;
    }

    // -- Polling helpers --

    private static String sendInitialRequest(Context context, DownloadItem record)
            throws JSONException, IOException {

        // The JSON body is sent as one form field. The URL is two resource strings joined, and the
        // same pair is used by sendPlayerRequest.
        JSONObject body = new JSONObject();
        body.put(LocalizedStrings.resolve(context, R.string.MapleMomentWealth), record.sourceUrl);
        body.put(LocalizedStrings.resolve(context, R.string.RavelStephaneHybrid),
                LocalizedStrings.resolve(context, R.string.MechanismMusicalPublic));

        Map<String, String> params = new HashMap<>();
        params.put(LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory),
                body.toString());

        String url = LocalizedStrings.resolve(context, R.string.BuiltOutfittedInfluenceAmericanDerives)
                + LocalizedStrings.resolve(context, R.string.AccuratelySuperpositionHammers);

        return ApiClient.postForm(url, params, null);
    }

    /**
     * Posts the id from the first reply under another key with a different action value. Only the
     * JSON payload differs from sendInitialRequest, and both go to the same URL.
     */
    private static String sendPlayerRequest(Context context, JSONObject initialJson)
            throws JSONException, IOException {

        JSONObject body = new JSONObject();
        body.put(LocalizedStrings.resolve(context, R.string.LineNamesNickelplatedModels),
                initialJson.getString(LocalizedStrings.resolve(context, R.string.DampPurchaseExistenceOwningInvisible)));
        body.put(LocalizedStrings.resolve(context, R.string.RavelStephaneHybrid),
                LocalizedStrings.resolve(context, R.string.FullyFilesControlling));

        Map<String, String> params = new HashMap<>();
        params.put(LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory),
                body.toString());

        String url = LocalizedStrings.resolve(context, R.string.BuiltOutfittedInfluenceAmericanDerives)
                + LocalizedStrings.resolve(context, R.string.AccuratelySuperpositionHammers);

        return ApiClient.postForm(url, params, null);
    }

    /**
     * Copies every key of one nested object into form parameters, using toString, so numbers and
     * booleans are sent as text. The result is posted to baseUrl plus a path, and the method
     * returns whatever postForHeader returns. resolveViaPolling cuts refId out of that value. If
     * the nested object is missing, getJSONObject throws.
     */
    private static String buildQueryFromJson(Context context, JSONObject playerResponse, String baseUrl)
            throws JSONException {

        JSONObject queryData = playerResponse.getJSONObject(
                LocalizedStrings.resolve(context, R.string.VersionCopperwoundTransposingPhysics));

        Map<String, String> params = new HashMap<>();
        Iterator<String> iterator = queryData.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            params.put(key, queryData.get(key).toString());
        }

        String queryUrl = baseUrl + LocalizedStrings.resolve(context, R.string.AloneBuildersFine);
        return ApiClient.postForHeader(queryUrl, params, null);
    }

    /**
     * refId is the part cut from the query string. The header uses the same name that
     * strategy 0 fills with the page URL.
     */
    private static String sendPollRequest(Context context, String baseUrl, String refId, String query)
            throws JSONException, IOException {

        // The header value is baseUrl followed by the full query string, not by refId alone.
        Map<String, String> headers = new HashMap<>();
        headers.put(LocalizedStrings.resolve(context, R.string.HitchpinsBalanceAnythingAdvantageousRooms),
                baseUrl + query);

        JSONObject body = new JSONObject();
        // refId is sent under the same key that the first reply's id was read from.
        body.put(LocalizedStrings.resolve(context, R.string.DampPurchaseExistenceOwningInvisible), refId);
        body.put(LocalizedStrings.resolve(context, R.string.RavelStephaneHybrid),
                LocalizedStrings.resolve(context, R.string.NeedMostlyPiece));

        Map<String, String> params = new HashMap<>();
        params.put(LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory),
                body.toString());

        String url = baseUrl + LocalizedStrings.resolve(context, R.string.AccuratelySuperpositionHammers);
        return ApiClient.postForm(url, params, headers);
    }

    /**
     * Same single-field form as sendPollRequest, but without headers and with the progress added
     * as text, so 40 is sent as "40".
     */
    private static String sendProgressRequest(Context context, String baseUrl, String refId, int progress)
            throws JSONException, IOException {

        JSONObject body = new JSONObject();
        body.put(LocalizedStrings.resolve(context, R.string.DampPurchaseExistenceOwningInvisible), refId);
        body.put(LocalizedStrings.resolve(context, R.string.RavelStephaneHybrid),
                LocalizedStrings.resolve(context, R.string.UsedInventedLeftParvis));
        body.put(LocalizedStrings.resolve(context, R.string.FrontResultsRollBradford),
                String.valueOf(progress));

        Map<String, String> params = new HashMap<>();
        params.put(LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory),
                body.toString());

        String url = baseUrl + LocalizedStrings.resolve(context, R.string.AccuratelySuperpositionHammers);
        return ApiClient.postForm(url, params, null);
    }

    // Strategy 2: reads a token from a page, submits a job with it and polls
    // the job status. Not available on API level 19 and below.
    static boolean resolveWithAltToken(Context context, DownloadItem record)
            throws IOException, JSONException, InterruptedException,
            org.schabi.newpipe.extractor.exceptions.ExtractionException {

        // Set before the version check, so the value stays 2 even on the unsupported path.
        record.strategy = 2;

        // KITKAT is API level 19. On those devices the unsupported flag is written through
        // AppSettings and no network call is made.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            AppSettings.setStrategyUnsupported(context, 2, true);
            return false;
        }

        // Returns null when the pattern does not match. requireNonNull below then throws
        // NullPointerException, so a missing token ends in an exception rather than in false.
        String version = fetchVersionToken(context);

        Map<String, String> formParams = new HashMap<>();
        formParams.put(LocalizedStrings.resolve(context, R.string.PcsAnnularPollensForte),
                LocalizedStrings.resolve(context, R.string.BrokeFilmSpruce));
        formParams.put(LocalizedStrings.resolve(context, R.string.MapleMomentWealth), record.sourceUrl);

        Map<String, String> headers = new HashMap<>();
        headers.put(LocalizedStrings.resolve(context, R.string.DroppedPieceComprehensive),
                LocalizedStrings.resolve(context, R.string.WolframMachineNotes));
        headers.put(LocalizedStrings.resolve(context, R.string.LowChordophonePlacedShiftedGraded),
                Objects.requireNonNull(version));

        String apiUrl = LocalizedStrings.resolve(context, R.string.ExpensiveLoversAnnualAccurately);
        String jsonResponse = ApiClient.postForm(apiUrl, formParams, headers);

        JSONObject responseJson = new JSONObject(jsonResponse);
        JSONObject data = responseJson.getJSONObject(
                LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory));

        // Only string values are kept. An id that arrives as a JSON number is dropped, so the
        // containsKey check fails and the method returns false.
        Map<String, String> stringData = new HashMap<>();
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = data.get(key);
            if (value instanceof String) {
                stringData.put(key, (String) value);
            }
        }

        if (!stringData.containsKey(
                LocalizedStrings.resolve(context, R.string.PedagoguesBendingPreludeGiraffes))) {
            return false;
        }

        String proxyId = stringData.get(
                LocalizedStrings.resolve(context, R.string.PedagoguesBendingPreludeGiraffes));
        // The status URL is a fixed prefix plus the proxy id, fetched with a plain GET and no
        // headers.
        String statusUrl = LocalizedStrings.resolve(context, R.string.ThomBartolomeoBetween) + proxyId;

        String statusResponse = ApiClient.get(statusUrl);
        JSONObject statusJson = new JSONObject(statusResponse);
        JSONObject statusData = statusJson.getJSONObject(
                LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory));

        // Status is compared case-sensitively. The first poll always differs from the null
        // lastProgress, so it refills retries to 20. A status that then never changes gives 20
        // more polls, 21 in all at 2000 ms each, about 42 s.
        int retries = 6;
        String lastProgress = null;

        while (!statusData.getString(LocalizedStrings.resolve(context, R.string.ToriSusceptibleUsbMiller))
                .equals(LocalizedStrings.resolve(context, R.string.MoritzSchwindTermsTripleoctaves))
                && retries > 0) {

            Thread.sleep(2000);
            retries--;

            statusResponse = ApiClient.get(statusUrl);
            statusJson = new JSONObject(statusResponse);
            statusData = statusJson.getJSONObject(
                    LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory));

            String currentProgress = statusData.getString(
                    LocalizedStrings.resolve(context, R.string.ToriSusceptibleUsbMiller));

            if (!currentProgress.equals(lastProgress)) {
                lastProgress = currentProgress;
                retries = 20;
            }
        }

        // Read after the loop whether or not the completion value was reached. A missing key
        // throws.
        String finalUrl = statusData.getString(
                LocalizedStrings.resolve(context, R.string.MultiplesFannyOnline));

        if (isValidUrl(finalUrl)) {
            record.audioUrl = finalUrl;
            return true;
        }
        return false;
    }

    /**
     * Fetches a fixed page and returns group 1 of the first match, or null. fetchAltVersionToken
     * uses the same pattern on a different page.
     */
    private static String fetchVersionToken(Context context) throws IOException {
        String body = ApiClient.get(
                LocalizedStrings.resolve(context, R.string.AloneStyleIdenticalConstruct));

        Pattern pattern = Pattern.compile(
                LocalizedStrings.resolve(context, R.string.LetsLargeMechanically));
        Matcher matcher = pattern.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    // Strategy 3: submits a job, keeps the returned cookie header and polls
    // the job status. Not available on API level 19 and below.
    static boolean resolveViaSplitResponse(Context context, DownloadItem record)
            throws JSONException, IOException, InterruptedException,
            org.schabi.newpipe.extractor.exceptions.ExtractionException {

        // Set first, so the value stays 3 on the unsupported path.
        record.strategy = 3;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            AppSettings.setStrategyUnsupported(context, 3, true);
            return false;
        }

        Map<String, String> formParams = new HashMap<>();
        // The form carries the record id and a fixed 1. The header name read into headerKey is the
        // same resource that strategy 0 reads its header list with.
        formParams.put(LocalizedStrings.resolve(context, R.string.ProcessingMultipleKeyboard), record.id);
        formParams.put(LocalizedStrings.resolve(context, R.string.FlatteningCausingTransmitted), String.valueOf(1));

        Map<String, String> headers = new HashMap<>();
        headers.put(LocalizedStrings.resolve(context, R.string.DroppedPieceComprehensive),
                LocalizedStrings.resolve(context, R.string.WolframMachineNotes));

        String apiUrl = LocalizedStrings.resolve(context, R.string.ViewedImplementationGuideMonochordShorter);
        String headerKey = LocalizedStrings.resolve(context, R.string.FramesSpringerMoreover);

        // Index 0 is the response body and index 1 is the value of the named header. That value is
        // then sent as a header on every status request.
        String[] result = ApiClient.postFormWithHeader(apiUrl, formParams, headers, headerKey);

        if (result == null || result.length != 2)
            return false;

        String bodyResponse = result[0];
        headers.put(LocalizedStrings.resolve(context, R.string.InchesIncreaseDerived), result[1]);

        JSONObject firstJson = new JSONObject(bodyResponse);
        // getString throws when the job id key is missing.
        String jobId = firstJson.getString(
                LocalizedStrings.resolve(context, R.string.ThomasBeginningRoller));

        String statusUrl = String.format(
                LocalizedStrings.resolve(context, R.string.KnuckleFullsizeTends), jobId);

        String statusResponse = ApiClient.getWithHeaders(statusUrl, headers);
        JSONObject statusJson = new JSONObject(statusResponse);

        int retries = 10;
        // Unlike strategies 0 and 2, the budget is refilled by a numeric field being non-zero, not
        // by a change in the reply. The refill happens before the decrement, so a pass with a
        // non-zero field leaves 9. With the field always 0, the loop ends after 10 polls of 1000
        // ms.
        while (!statusJson.getString(LocalizedStrings.resolve(context, R.string.ToriSusceptibleUsbMiller))
                .equals(LocalizedStrings.resolve(context, R.string.HoldingAdviceBeingRuns))
                && retries > 0) {

            if (statusJson.getInt(LocalizedStrings.resolve(context, R.string.TypicalTwoandahalfLocatedMoritz)) != 0)
                retries = 10;

            Thread.sleep(1000);
            statusResponse = ApiClient.getWithHeaders(statusUrl, headers);
            statusJson = new JSONObject(statusResponse);
            retries--;
        }

        // Checked again because the loop also ends when retries run out. Only the completion value
        // builds the result URL from the job id.
        if (statusJson.getString(LocalizedStrings.resolve(context, R.string.ToriSusceptibleUsbMiller))
                .equals(LocalizedStrings.resolve(context, R.string.HoldingAdviceBeingRuns))) {

            String finalUrl = String.format(
                    LocalizedStrings.resolve(context, R.string.TrichordsSuccessMaterials), jobId);

            if (isValidUrl(finalUrl)) {
                record.audioUrl = finalUrl;
                // Unlike strategy 0, the header value is stored in cookies only here, on success.
                record.cookies = result[1];
                return true;
            }
        }
        return false;
    }

    // Strategy 4: NewPipe extractor, picks the audio stream of the wanted format.
    // With forDownload set, the found URL goes to directAudioUrl and audioUrl keeps its value.
    static boolean resolveAudioStream(Context context, DownloadItem record, boolean forDownload)
            throws InterruptedException, org.schabi.newpipe.extractor.exceptions.ExtractionException, IOException {

        // With forDownload false, audioUrl is cleared and strategy is set before the network call,
        // so a failure leaves audioUrl null. With forDownload true, strategy is left as it was.
        String savedUrl = null;
        if (forDownload) {
            savedUrl = record.audioUrl;
        } else {
            record.audioUrl = null;
            record.strategy = 4;
        }

        // Service 0 of NewPipeDownloader is used. fetchPage does the network fetch and must run
        // before getAudioStreams.
        org.schabi.newpipe.extractor.stream.StreamExtractor extractor =
                NewPipeDownloader.getService(0).getStreamExtractor(record.sourceUrl);
        extractor.fetchPage();

        List<org.schabi.newpipe.extractor.stream.AudioStream> streams = extractor.getAudioStreams();

        String resolvedUrl = null;
        // The first stream whose lowercased format name equals the resource value wins, in the
        // order the extractor returns them. When none match, resolvedUrl stays null.
        for (org.schabi.newpipe.extractor.stream.AudioStream stream : streams) {
            String format = stream.getFormat().toString();
            if (format.toLowerCase().equals(
                    LocalizedStrings.resolve(context, R.string.ConsoleDynamicStopping))) {
                resolvedUrl = stream.getUrl();
                break;
            }
        }

        if (isValidUrl(resolvedUrl)) {
            record.audioUrl = resolvedUrl;

            // The found URL moves to directAudioUrl and audioUrl gets its earlier value back. On
            // failure with forDownload set, neither field changes.
            if (forDownload) {
                record.directAudioUrl = record.audioUrl;
                record.audioUrl = savedUrl;
            }
            return true;
        }
        return false;
    }

    // NewPipe extractor, picks a video stream.
    // Fills record.videoUrl only; never touches record.audioUrl.
    static boolean resolveBestStream(Context context, DownloadItem record,
                                     boolean allowPreferred, boolean allowFallback)
            throws InterruptedException, IOException, org.schabi.newpipe.extractor.exceptions.ExtractionException, org.json.JSONException {

        // Cleared first, so every failure path, including thrown exceptions, leaves videoUrl null.
        record.videoUrl = null;

        // useFallback is true when the preferred setting is on and allowPreferred is set, or when
        // the fallback setting is on and allowFallback is set. When it is false, only the second
        // label can replace the first stream.
        boolean useFallback = false;
        if (AppSettings.isPreferredResolutionEnabled(context) && allowPreferred) {
            useFallback = true;
        } else if (AppSettings.isPreferredResolutionFallbackEnabled(context) && allowFallback) {
            useFallback = true;
        }

        org.schabi.newpipe.extractor.stream.StreamExtractor extractor =
                NewPipeDownloader.getService(0).getStreamExtractor(record.sourceUrl);
        extractor.fetchPage();

        List<org.schabi.newpipe.extractor.stream.VideoStream> streams = extractor.getVideoStreams();

        org.schabi.newpipe.extractor.stream.VideoStream bestStream = null;
        for (org.schabi.newpipe.extractor.stream.VideoStream stream : streams) {
            // Streams flagged video-only are skipped, so a list made only of such streams leaves
            // bestStream null.
            if (stream.isVideoOnly()) {
                continue;
            }
            // Takes the first stream, then any later one with a matching label
            if (bestStream == null
                    || useFallback && stream.getResolution().equals(
                            LocalizedStrings.resolve(context, R.string.BecauseApproachLinkFacts))
                    || stream.getResolution().equals(
                            LocalizedStrings.resolve(context, R.string.FilmsLeadsAliquotStodartHobbyist))) {
                // Later matches overwrite earlier ones because the loop does not break. For
                // example, streams A (no match), B (match) and C (match) end with C.
                bestStream = stream;
            }
        }

        // A chosen stream whose URL fails isValidUrl leads to the reset below and false.
        if (bestStream != null) {
            record.videoUrl = bestStream.getUrl();
            if (isValidUrl(record.videoUrl)) {
                return true;
            }
        }
        record.videoUrl = null;
        return false;
    }

    // Same flow as strategy 2 with other endpoints.
    // Fills record.videoUrl only; never touches record.audioUrl.
    static boolean resolveByPageScrape(Context context, DownloadItem record)
            throws IOException, JSONException, InterruptedException, org.schabi.newpipe.extractor.exceptions.ExtractionException {

        // Unlike strategy 2, this method neither sets record.strategy nor checks the API level. A
        // null token throws at requireNonNull below.
        String version = fetchAltVersionToken(context);

        Map<String, String> formParams = new HashMap<>();
        formParams.put(LocalizedStrings.resolve(context, R.string.PcsAnnularPollensForte),
                LocalizedStrings.resolve(context, R.string.ParticularAmericusEmersonIdentify));
        formParams.put(LocalizedStrings.resolve(context, R.string.MapleMomentWealth), record.sourceUrl);

        Map<String, String> headers = new HashMap<>();
        headers.put(LocalizedStrings.resolve(context, R.string.DroppedPieceComprehensive),
                LocalizedStrings.resolve(context, R.string.WolframMachineNotes));
        headers.put(LocalizedStrings.resolve(context, R.string.LowChordophonePlacedShiftedGraded),
                Objects.requireNonNull(version));

        String apiUrl = LocalizedStrings.resolve(context, R.string.ImitatesAddingWiderTermination);
        String jsonResponse = ApiClient.postForm(apiUrl, formParams, headers);

        JSONObject responseJson = new JSONObject(jsonResponse);
        JSONObject data = responseJson.getJSONObject(
                LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory));

        // As in strategy 2, only string values survive, so a numeric proxy id leads to false.
        Map<String, String> stringData = new HashMap<>();
        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = data.get(key);
            if (value instanceof String) {
                stringData.put(key, (String) value);
            }
        }

        if (!stringData.containsKey(LocalizedStrings.resolve(context, R.string.PedagoguesBendingPreludeGiraffes))) {
            return false;
        }

        String proxyId = stringData.get(
                LocalizedStrings.resolve(context, R.string.PedagoguesBendingPreludeGiraffes));

        String statusEndpoint = LocalizedStrings.resolve(context, R.string.ReferencesWolframFolds);
        String statusUrl = statusEndpoint + proxyId;

        String statusResponse = ApiClient.get(statusUrl);
        JSONObject statusJson = new JSONObject(statusResponse);
        JSONObject statusData = statusJson.getJSONObject(
                LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory));

        // Same budget as strategy 2: the first poll refills it to 20, so a status that never
        // changes is polled 21 times over about 42 s.
        int retries = 6;
        String lastProgress = null;

        while (!statusData.getString(LocalizedStrings.resolve(context, R.string.ToriSusceptibleUsbMiller))
                .equals(LocalizedStrings.resolve(context, R.string.MoritzSchwindTermsTripleoctaves))
                && retries > 0) {

            Thread.sleep(2000);
            retries--;

            statusResponse = ApiClient.get(statusUrl);
            statusJson = new JSONObject(statusResponse);
            statusData = statusJson.getJSONObject(
                    LocalizedStrings.resolve(context, R.string.SocietyFebruaryFredericSupportsHistory));

            String currentProgress = statusData.getString(
                    LocalizedStrings.resolve(context, R.string.ToriSusceptibleUsbMiller));

            if (!currentProgress.equals(lastProgress)) {
                lastProgress = currentProgress;
                retries = 20;
            }
        }

        // The result goes to videoUrl, not audioUrl. A missing key throws.
        String resolvedUrl = statusData.getString(
                LocalizedStrings.resolve(context, R.string.MultiplesFannyOnline));

        if (isValidUrl(resolvedUrl)) {
            record.videoUrl = resolvedUrl;
            return true;
        }
        return false;
    }

    /**
     * Same regex resource as fetchVersionToken, applied to a different page. Returns null when
     * nothing matches.
     */
    private static String fetchAltVersionToken(Context context) throws IOException {
        String body = ApiClient.get(
                LocalizedStrings.resolve(context, R.string.LeadsIllegalYamahaManufacturer));

        Pattern pattern = Pattern.compile(
                LocalizedStrings.resolve(context, R.string.LetsLargeMechanically));
        Matcher matcher = pattern.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    // Returns whether the string is non-null and parses as a URL.
    static boolean isValidUrl(String url) {
        // The URL constructor only parses and does no network access. A string with no scheme,
        // such as a/b, throws MalformedURLException and gives false, with the stack trace printed
        // instead of rethrown.
        if (url != null) {
            try {
                new URL(url);
                return true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
