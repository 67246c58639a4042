/*
 * Loads pages of stream results for a query on a background AsyncTask and hands them to a
 * TaskCallback. startSearch either resets paging and runs a refresh task with the query, or
 * increments pageNumber and runs a continuation task with no query that reuses lastQuery and
 * nextPage. Each task reports onLoadStarted first, builds DownloadItem records off the main
 * thread, then passes the list to onResult, or calls onError when it is null. When AppEnvironment
 * reports signatureValid, a shuffled list parsed from a string resource replaces the network
 * fetch. Paging state lives in loader fields shared by all its tasks.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;

class StreamListLoader {
    private final TaskCallback listener;
    private final Context context;
    /**
     * sourceIndex is not changed anywhere in this class, so every result is labeled with
     * Constants.sourceLabels[0].
     */
    private int sourceIndex = 0;
    /**
     * Continuation token from the last page fetched; null makes the next fetch read the initial
     * page.
     */
    private Page nextPage = null;
    private String lastQuery = null;
    private boolean usePlaylistExtractor = false;
    private boolean reachedEnd = false;
    /**
     * Counts pages since the last new search, starting at 0, and feeds trackId numbering; it is -1
     * only until the first search.
     */
    private int pageNumber = -1;
    private boolean keepHistory = false;
    /**
     * These are static and reassigned by every constructor, so all loaders share the patterns and
     * formats of the most recently created one.
     */
    private static String unwantedPattern, dayTimeFormat, hourTimeFormat, minuteTimeFormat;
    private static String[] titlePatterns;

    StreamListLoader(TaskCallback taskCallback, Context context, boolean keepHistory) {
        this.listener = taskCallback;
        this.context = context;
        this.keepHistory = keepHistory;
        unwantedPattern = LocalizedStrings.resolve(context, R.string.OverwhelmingHaroldLarryBlueHidden);
        titlePatterns = new String[]{LocalizedStrings.resolve(context, R.string.MiddleclassPinsAllowed), LocalizedStrings.resolve(context, R.string.LinesPinsVelocityActuallyFletcher), LocalizedStrings.resolve(context, R.string.UnitsPlainCabinetPnomationEnds), LocalizedStrings.resolve(context, R.string.RequiresDesignsAllowed)};
        dayTimeFormat = LocalizedStrings.resolve(context, R.string.ReplicatedElectricStrikingAllowsCommons);
        hourTimeFormat = LocalizedStrings.resolve(context, R.string.TangentsRomNonspeakingExampleHorizontally);
        minuteTimeFormat = LocalizedStrings.resolve(context, R.string.ConceptEqualsRepeatingLeeYork);
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and picks the format by the largest
     * nonzero unit: 3725 gives 0 days and 1 hour, so hourTimeFormat receives 1, 2, 5. Negative
     * input counts as 0, and Locale.US keeps the digits ASCII on any device.
     */
    private static String formatDuration(long seconds) {
        if (seconds < 0) seconds = 0;
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;
        if (days > 0) {
            return String.format(Locale.US, dayTimeFormat,
                    days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format(Locale.US, hourTimeFormat,
                    hours, minutes, seconds);
        } else {
            return String.format(Locale.US, minuteTimeFormat, minutes, seconds);
        }
    }

    /**
     * A new search resets paging before its task starts; a continuation passes no query, so
     * fetchItems falls back to lastQuery and nextPage.
     */
    void startSearch(String query, boolean isNewSearch) {
        if (isNewSearch) {
            this.nextPage = null;
            this.reachedEnd = false;
            this.pageNumber = 0;
            this.usePlaylistExtractor = false;
            new LoadTask(true).execute(query);
        } else {
            pageNumber++;
            new LoadTask(false).execute();
        }
    }

    /**
     * Strips the unwanted text, then returns capture group 1 of the first title pattern that
     * matches, or null when none does. Each pattern needs at least one capture group, or group(1)
     * throws.
     */
    private String extractArtist(String streamName) {
        streamName = stripUnwanted(streamName);
        for (String pattern : titlePatterns) {
            Matcher matcher = Pattern.compile(pattern).matcher(streamName);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Only the first match is found, but String.replace then removes every literal occurrence of
     * that matched text.
     */
    private String stripUnwanted(String input) {
        Matcher matcher = Pattern.compile(unwantedPattern).matcher(input);
        if (matcher.find()) {
            return input.replace(matcher.group(), Constants.EMPTY);
        }
        return input;
    }

    /**
     * refresh is fixed for the task's life and decides both the paging reset in fetchItems and
     * whether the fallback list is built.
     */
    private class LoadTask extends AsyncTask<String, Integer, ArrayList<DownloadItem>> {
        private final boolean refresh;

        LoadTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the listener hears of the load
            // before any result arrives.
            listener.onLoadStarted(refresh);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<DownloadItem> doInBackground(String... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(ArrayList<DownloadItem> items) {
            deliverResults(items);
        }

        /**
         * Any exception from the fetch is logged and leaves results null, which deliverResults
         * turns into onError.
         */
        protected ArrayList<DownloadItem> loadItems(String... queries) {
            ArrayList<DownloadItem> results = null;
            if (AppEnvironment.getInstance(context).signatureValid) {
                results = loadFallbackItems();
            } else try {
                results = fetchItems(queries);
            } catch (org.schabi.newpipe.extractor.exceptions.ExtractionException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        private ArrayList<DownloadItem> fetchItems(String... queries) throws org.schabi.newpipe.extractor.exceptions.ExtractionException, IOException {
            String query = null;
            // A refresh clears the paging state, including lastQuery, and requires a query in
            // queries[0]; without one it returns null.
            if (refresh) {
                lastQuery = null;
                usePlaylistExtractor = false;
                nextPage = null;
                reachedEnd = false;
                if (queries.length > 0) query = queries[0];
                else return null;
            } else if (reachedEnd) {
                return null;
            }
            if (queries.length > 0) query = queries[0];
            // With no query passed, the fetch continues the previous search and needs a stored
            // nextPage.
            if (query == null) {
                if (reachedEnd) return null;
                if (nextPage == null) return null;
                query = lastQuery;
            }
            if (query == null && refresh) return null;
            // Some predefined queries are replaced by a list source and read with the playlist extractor
            if (query.equals(LocalizedStrings.resolve(context, R.string.InterpretationDuringSoundedTop))) {
                query = LocalizedStrings.resolve(context, R.string.OverpowerOrphicaUnitAccompaniedDescribed);
                usePlaylistExtractor = true;
            } else if (query.equals(Constants.catalogueTitle) && Constants.catalogueUrl != null) {
                query = Constants.catalogueUrl;
                usePlaylistExtractor = true;
            } else if (query.equals(LocalizedStrings.resolve(context, R.string.AnnualStrutCollectionsEcholikeAllen))) {
                query = LocalizedStrings.resolve(context, R.string.PairsPiecesStodart);
                usePlaylistExtractor = true;
            } else if (query.equals(LocalizedStrings.resolve(context, R.string.HttpsenwikipediaorgwindexphptitlepianooldidWavelengthOverwhelming))) {
                query = LocalizedStrings.resolve(context, R.string.DistinguishesHonkytonkStoolSolosFrequently);
                usePlaylistExtractor = true;
            } else if (query.equals(LocalizedStrings.resolve(context, R.string.AssessesStylesFilm))) {
                query = LocalizedStrings.resolve(context, R.string.ThereBridgedPianoforteDamper);
                usePlaylistExtractor = true;
            } else if (query.equals(LocalizedStrings.resolve(context, R.string.MonkEvolutionMagneticNdlTechnological))) {
                query = LocalizedStrings.resolve(context, R.string.FriedContentDirectionsWendyHeight);
                usePlaylistExtractor = true;
            }
            // lastQuery holds the substituted list source, so continuation pages reuse it
            // directly.
            lastQuery = query;
            ArrayList<DownloadItem> results = new ArrayList<>();
            StreamingService service = NewPipeDownloader.getService(0);

            // usePlaylistExtractor is cleared only on refresh, so continuation pages keep using the
            // extractor chosen for the first page.
            if (usePlaylistExtractor) {
                org.schabi.newpipe.extractor.playlist.PlaylistExtractor extractor = service.getPlaylistExtractor(query);
                // fetchPage loads the extractor's data before any page is read; nextPage then
                // chooses between the initial page and a continuation.
                extractor.fetchPage();
                ListExtractor.InfoItemsPage<org.schabi.newpipe.extractor.stream.StreamInfoItem> entries = nextPage == null ? extractor.getInitialPage() : extractor.getPage(nextPage);
                // Without a further page reachedEnd is set, so the next continuation returns null.
                if (entries.hasNextPage()) nextPage = entries.getNextPage();
                else reachedEnd = true;
                int entryIndex = 0;
                DownloadsDatabase downloadStore = DownloadsDatabase.getInstance(context);
                for (final InfoItem item : entries.getItems()) {
                    // Only STREAM items become records, and entryIndex counts only those, so
                    // skipped items leave no gaps in trackId.
                    if (item.getInfoType() == InfoItem.InfoType.STREAM) {
                        org.schabi.newpipe.extractor.stream.StreamInfoItem streamInfo = (org.schabi.newpipe.extractor.stream.StreamInfoItem) item;
                        String extraInfo = Constants.EMPTY, viewCountText = Constants.EMPTY, uploader = Constants.EMPTY;
                        String artistName = extractArtist(streamInfo.getName());
                        String audioLink = streamInfo.getUrl();
                        String uploaderName = streamInfo.getUploaderName();
                        String thumbnailUrl = streamInfo.getThumbnailUrl();
                        String streamTitle = streamInfo.getName();
                        String uploadDate = streamInfo.getTextualUploadDate();
                        String durationFormatted = formatDuration(streamInfo.getDuration());
                        // checkDownloaded is queried by the extracted artist name; its two flags
                        // go to the constructor, and when either is set the two stored paths are
                        // copied into audioPath and videoPath.
                        boolean[] downloaded = downloadStore.checkDownloaded(artistName);
                        DownloadItem value = new DownloadItem(
                                1, artistName, audioLink, uploaderName,
                                uploader, streamTitle, uploadDate, 0,
                                viewCountText, durationFormatted, downloaded[0], downloaded[1]);
                        value.thumbnailUrl = thumbnailUrl;
                        // trackId assumes 20 items per page: the third stream on page 2 gets 2 *
                        // 20 + 2 = 42. Ids stay distinct across pages only while a page holds at
                        // most 20 stream items.
                        value.trackId = pageNumber * 20 + entryIndex;
                        if (downloaded[0] || downloaded[1]) {
                            String[] paths = downloadStore.getDownloadPaths(value.artist);
                            value.audioPath = paths[0];
                            value.videoPath = paths[1];
                        }
                        value.extraInfo = extraInfo;
                        results.add(value);
                        entryIndex++;
                    }
                }
            } else {
                // The search branch builds the same records as the playlist branch and also fills
                // viewCountText.
                org.schabi.newpipe.extractor.search.SearchExtractor extractor = service.getSearchExtractor(query);
                extractor.fetchPage();
                ListExtractor.InfoItemsPage<InfoItem> entries = nextPage == null ? extractor.getInitialPage() : extractor.getPage(nextPage);
                if (entries.hasNextPage()) nextPage = entries.getNextPage();
                else reachedEnd = true;
                int entryIndex = 0;
                DownloadsDatabase downloadStore = DownloadsDatabase.getInstance(context);
                for (final InfoItem item : entries.getItems()) {
                    if (item.getInfoType() == InfoItem.InfoType.STREAM) {
                        org.schabi.newpipe.extractor.stream.StreamInfoItem streamInfo = (org.schabi.newpipe.extractor.stream.StreamInfoItem) item;
                        String extraInfo = Constants.EMPTY, viewCountText = Constants.EMPTY, uploader = Constants.EMPTY;
                        String artistName = extractArtist(streamInfo.getName());
                        String audioLink = streamInfo.getUrl();
                        String uploaderName = streamInfo.getUploaderName();
                        String thumbnailUrl = streamInfo.getThumbnailUrl();
                        String streamTitle = streamInfo.getName();
                        String uploadDate = streamInfo.getTextualUploadDate();
                        String durationFormatted = formatDuration(streamInfo.getDuration());
                        // A positive value is grouped with the default locale, for example 1234567
                        // becomes "1,234,567" in English. Zero or less leaves viewCountText empty.
                        if (streamInfo.getViewCount() > 0) {
                            viewCountText = NumberFormat.getIntegerInstance().format(streamInfo.getViewCount());
                        }
                        boolean[] downloaded = downloadStore.checkDownloaded(artistName);
                        DownloadItem value = new DownloadItem(
                                1, artistName, audioLink, uploaderName,
                                uploader, streamTitle, uploadDate, 0,
                                viewCountText, durationFormatted, downloaded[0], downloaded[1]);
                        value.thumbnailUrl = thumbnailUrl;
                        value.trackId = pageNumber * 20 + entryIndex;
                        if (downloaded[0] || downloaded[1]) {
                            String[] paths = downloadStore.getDownloadPaths(value.artist);
                            value.audioPath = paths[0];
                            value.videoPath = paths[1];
                        }
                        value.extraInfo = extraInfo;
                        results.add(value);
                        entryIndex++;
                    }
                }
            }
            return results;
        }

        /**
         * Built only on refresh, so a continuation gets null and thus onError. Each JSON object
         * becomes an item with orderId 100 plus its position and score 100; a parse error keeps
         * the items read before it.
         */
        private ArrayList<DownloadItem> loadFallbackItems() {
            if (!refresh) return null;
            ArrayList<DownloadItem> items = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(LocalizedStrings.resolve(context, R.string.ApproachDoverLisztTeaching));
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.getJSONObject(i);
                    DownloadItem item = new DownloadItem(String.valueOf(
                            obj.getInt(LocalizedStrings.resolve(context, R.string.LineNamesNickelplatedModels))));
                    item.orderId = i + 100;
                    item.album = obj.getString(LocalizedStrings.resolve(context, R.string.WornumHammercitationFrederick));
                    item.title = obj.getString(LocalizedStrings.resolve(context, R.string.HiddenCombiningLinks));
                    item.subtitle = obj.getString(LocalizedStrings.resolve(context, R.string.HingedStrikesPerforatesThomasVibrate));
                    item.detailText = item.subtitle;
                    item.score = 100;
                    item.label = LocalizedStrings.resolve(context, R.string.ActionsStudiosJstorShiftedRebuilding);
                    items.add(item);
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            try {
                // orderId is set before shuffling, so it keeps the JSON position while the list
                // order is random on each load.
                Collections.shuffle(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        /**
         * An empty list counts as a result; only null triggers onError. The label comes from
         * Constants.sourceLabels at sourceIndex.
         */
        protected void deliverResults(ArrayList<DownloadItem> result) {
            // Called from onPostExecute, so both callbacks run on the main thread.
            if (result != null) {
                listener.onResult(result, Constants.sourceLabels[sourceIndex]);
            } else {
                listener.onError();
            }
            super.onPostExecute(result);
        }

    }
}
