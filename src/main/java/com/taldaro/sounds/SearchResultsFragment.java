/*
 * Shows search results as a scrolling list and drives playback and downloads from each row.
 * search() hands a query to a StreamListLoader that was built with this fragment as its
 * TaskCallback. onLoadStarted empties the list for a new search, onResult appends each page, and
 * the scroll listener asks for the next page. ItemAdapter owns the DownloadItem list. Its mark,
 * set and reset methods, reached through the fragment's forwarders, change an item's flags and
 * redraw its row, and bindItem turns those flags into button states. Row taps go to
 * PlaybackService, or through confirm dialogs to WholenumberAmplifierVirginalLeslieLeather, and
 * AppEnvironment's signatureValid flag switches off the search field, download buttons, counters
 * and limits across the class.
 */
package com.taldaro.sounds;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Fragment showing search results in a list.
 */

public class SearchResultsFragment extends Fragment implements TaskCallback {

    /**
     * The last non-null query given to search(). It becomes the activity title and the SearchView
     * text when not empty, and onLoadStarted blanks it after a preset search.
     */
    private String query;
    /**
     * Recreated in each onCreateView, and read by the scroll listener to work out the visible
     * range.
     */
    private LinearLayoutManager layoutManager;
    private SearchTask searchTask;
    //---- Make RecyclerView and RecyclerView.Adapter for search results ---
    private SearchResultsFragment.ItemAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Scratch values written on every scroll event and read only by the scroll listener in the
     * same call.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private final int maxVisibleCount = 3;
    /**
     * Created by whichever of onCreate, onCreateView or search() first finds it null, then kept
     * for the fragment's life. The page requests made by the scroll listener go to the same
     * instance that started the search.
     */
    private StreamListLoader loader;
    /**
     * Set to true just before a scroll-triggered page request, and cleared by onResult and
     * onError. search() does not change it.
     */
    private boolean loadingMore;
    private SearchView searchView;
    /**
     * Set from getActivity() in onAttach and overwritten by search()'s context argument. Almost
     * every UI and service call here goes through it, and several casts expect it to be a
     * MainActivity.
     */
    public Context activityContext;
    private android.app.SearchManager searchManager;
    private MenuItem searchMenuItem;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread. Here it
     * runs the one-second countdown ticks of the download dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Gray placeholders until onAttach replaces them. The holder tints with them only below
     * Lollipop: index 1 for the two progress buttons and index 0 for the other buttons.
     */
    private int[] itemColors = {Color.LTGRAY, Color.LTGRAY, Color.LTGRAY};
    /**
     * -1 until onAttach resolves the real colour; bindItem uses it for idle rows.
     */
    private int normalBackgroundColor = -1;
    /**
     * Background for rows that are playing or loading, resolved in onAttach.
     */
    private int highlightBackgroundColor = -1;
    /**
     * Adapter position of the row whose preview was started, or -1 for none. playPreview sets it
     * and toggles it off on a second tap, and resetItem and clearHighlight set it back to -1.
     */
    private int highlightedPosition = -1;
    /**
     * Seconds left on the download dialog's button. Both confirm flows share this one field and
     * set it to 10 before the first tick is posted, so the starting value 15 is never displayed.
     */
    private int dismissCountdown = 15;
    /**
     * Raised by each search(). Zero means no search has run yet, which onCreateOptionsMenu uses to
     * decide on a first default search. refreshSearchState sets it back to 0 once it reaches 3.
     */
    private int searchCount = 0;
    /**
     * Raised by markAudioQueued and markVideoQueued. refreshSearchState sets it back to 0 once it
     * reaches 5.
     */
    private int actionCount = 0;

    public SearchResultsFragment() {
        query = Constants.EMPTY;
        // Required empty public constructor
    }


    /**
     * Resolves the theme colours on every attach. The holders and bindItem read these fields, so
     * they must be set before the first row is created, which attach-before-view ordering ensures.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set here because onCreate uses it for the search service and the loader, and onAttach
        // runs before onCreate.
        activityContext = getActivity();
        itemColors = UiUtils.resolveColors(activityContext, new int[]{R.attr.colorPrimaryDark, R.attr.customAttrColorPrimaryLight},
                new int[]{R.color.customColorPrimaryDark, R.color.customColorPrimaryLight});
        normalBackgroundColor = getResources().getColor(android.R.color.white);
        // The highlight colour resolves from the same light attribute as itemColors[1], with white
        // as its paired fallback.
        highlightBackgroundColor = UiUtils.resolveColors(activityContext, new int[]{R.attr.customAttrColorPrimaryLight},
                new int[]{android.R.color.white})[0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate receives null instead of savedInstanceState, and any exception it throws
        // is printed and ignored.
        try {
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without this, onCreateOptionsMenu is not called and no search item or startup search
        // happens.
        setHasOptionsMenu(true);


        searchManager = (android.app.SearchManager) activityContext.getSystemService(Context.SEARCH_SERVICE);
        // The loader captures this fragment as its callback and the signatureValid value at
        // creation time. Later calls reuse it rather than rebuilding it.
        if (loader == null)
            loader = new StreamListLoader(this, activityContext, AppEnvironment.getInstance(activityContext).signatureValid);

    }


    /**
     * Builds a fresh list view on each call but keeps the existing adapter, so results loaded
     * earlier reappear when the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.controlbowedconsistentdancesbloomington, container, false);
        recyclerView = view.findViewById(R.id.fullintegralakaspringshopkins);

        recyclerView.setHasFixedSize(false);
        // Without an item animator, the frequent notifyItemChanged calls from the state methods
        // redraw rows in place with no change animation.
        recyclerView.setItemAnimator(null);

        if (adapter == null)
            adapter = new SearchResultsFragment.ItemAdapter();

        // A new LinearLayoutManager is created for each view because a layout manager can belong
        // to only one RecyclerView.
        layoutManager = new LinearLayoutManager(activityContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // getChildCount counts attached rows, which can include a partly visible one,
                // while getItemCount is the adapter's total size.
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (!loadingMore) {
                    // Loads the next page once the last attached row reaches the end of the list
                    // and the list holds more than 10 items. For example, with 20 items, first
                    // visible 15 and 5 attached rows, 15 + 5 >= 20 fires. loadingMore blocks
                    // repeat requests from later scroll events until onResult or onError clears it.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount && (totalItemCount > 10)) {
                        loadingMore = true;
                        loader.startSearch(null, false);
                    }
                }
            }
        });
        // Covers the case where onCreate did not create the loader. The scroll listener above and
        // handleSendIntent below both need it.
        if (loader == null)
            loader = new StreamListLoader(this, activityContext, AppEnvironment.getInstance(activityContext).signatureValid);

        // Runs after the adapter exists, so a shared-text search can clear and fill the list
        // through onLoadStarted and onResult.
        handleSendIntent(activityContext);

        return view;
    }


    /**
     * Clears the playing and loading flags of the row whose id matches and drops the highlight.
     * The next playPreview then starts fresh instead of taking the stop path. The redraw uses
     * item.position, the index bindItem last stored for that item. If no row has the id, or there
     * is no adapter, nothing changes.
     */
    void resetItem(DownloadItem item) {
        if (adapter != null) {
            DownloadItem current = adapter.findItemById(item.id);
            if (current != null) {
                current.playing = false;
                current.loading = false;
                highlightedPosition = -1;
                UiUtils.refreshItem(adapter, current.position);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called each time the menu is built. Besides setting up the SearchView, it may start the
        // first search of the session.
        super.onCreateOptionsMenu(menu, inflater);

        // While signatureValid, no menu is inflated. An empty search runs on every menu build and
        // the method returns here.
        if (AppEnvironment.getInstance(getContext()).signatureValid) {
            search(Constants.EMPTY, getContext());
            return;
        }

        inflater.inflate(R.menu.highessayrunsforceradio, menu);

        // Same title rule as onLoadStarted: the app name when the query is empty, otherwise the
        // query itself.
        if (activityContext instanceof MainActivity) {
            try {
                if (org.apache.commons.lang3.StringUtils.isEmpty(query))
                    ((MainActivity) activityContext).setTitle(LocalizedStrings.resolve(activityContext, R.string.app_name));
                else
                    ((MainActivity) activityContext).setTitle(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A second lookup in case onCreate did not store the service.
        if (searchManager == null)
            searchManager = (android.app.SearchManager) activityContext.getSystemService(Context.SEARCH_SERVICE);

        searchMenuItem = menu.findItem(R.id.playbackfranzadoptedwikiquote);

        // Any failure casting or configuring the action view leaves searchView null. The next
        // block treats that as having no action view.
        try {
            searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            // Ties the field to the activity's searchable configuration, so submitted queries
            // reach the activity through the system search framework.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(((MainActivity) activityContext).getComponentName()));
            searchView.setQueryRefinementEnabled(true);
            searchView.setQueryHint(LocalizedStrings.resolve(activityContext, R.string.PriceHistoryBasswoodLouderGravicembalo));
            searchView.setQuery(query, false);

        } catch (Exception e) {
            searchView = null;
            e.printStackTrace();
        }
        // Without an action view, the menu item opens the activity's search dialog
        if (searchView == null) {
            try {
                searchMenuItem.setOnMenuItemClickListener(item -> onSearchMenuClick(item));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
         * Handle Intent.ACTION_SEND - use for shared text
         */
        Intent intent;
        // getActivity() is null while the fragment is detached. The intent is then null and the
        // startup block below is skipped.
        Activity activity = getActivity();
        if (activity == null) {
            intent = null;
        } else {
            intent = activity.getIntent();
        }

        // Runs only when no results are loaded and the launch intent is not ACTION_SEND. Shared
        // text is searched by handleSendIntent instead.
        if (adapter != null && adapter.getItemCount() == 0 && intent != null) {
            if (intent.getAction() == null || (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND))) {
                try {
                    // On the first menu build, before any search, a default query from resources
                    // is searched and the method returns. Later builds with an empty list expand
                    // and focus the search field, or open the activity's search dialog when there
                    // is no field.
                    if (searchCount == 0) {
                        search(LocalizedStrings.resolve(activityContext, R.string.InterpretationDuringSoundedTop), activityContext);
                        return;
                    } else {
                        if (searchView != null) {
                            searchView.setIconified(false);
                            searchView.requestFocusFromTouch();
                        } else
                            ((MainActivity) activityContext).onSearchRequested();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (AppEnvironment.getInstance(activityContext).signatureValid) {
            if (searchView != null)
                searchView.setVisibility(View.GONE);
            if (searchMenuItem != null)
                searchMenuItem.setVisible(false);
            search(Constants.EMPTY, activityContext);
        }
    }

    /**
     * Returns whatever the activity's onSearchRequested returns, which becomes the menu item's
     * consumed flag.
     */
    private boolean onSearchMenuClick(MenuItem menuItem) {
        return ((MainActivity) activityContext).onSearchRequested();
    }

    //On search button click
    void search(String query, final Context context) {
        // The context passed in replaces activityContext for all later calls, not just this
        // search.
        this.activityContext = context;

        // A null query keeps the previous query. startSearch below still receives the null, as
        // happens when a shared intent has no text.
        if (query != null)
            this.query = query;

        if (loader == null)
            loader = new StreamListLoader(this, context, AppEnvironment.getInstance(context).signatureValid);

        //clear current search task
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }

        // true marks a new search, so onLoadStarted clears the list. The scroll listener passes
        // null and false to add a page. searchCount is raised before refreshSearchState compares
        // it with 3, so the third search after a reset notifies the activity and sets the count
        // back to 0.
        loader.startSearch(query, true);
        searchCount++;
        refreshSearchState();
    }

    /**
     * Handle search query from intent.
     */
    void handleSendIntent(final Context context) {
        // Only an ACTION_SEND launch intent starts a search here. Its EXTRA_TEXT becomes the
        // query, and a missing extra gives null.
        if (getActivity() == null) {
            return;
        }
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            search(intent.getStringExtra(Intent.EXTRA_TEXT), context);
        }
    }

    @Override
    public void onLoadStarted(boolean newSearch) {
        // Shows the progress bar and sets the title for every load, including page loads from
        // scrolling.
        showProgress();
        if (activityContext instanceof MainActivity) {
            try {
                if (org.apache.commons.lang3.StringUtils.isEmpty(query))
                    ((MainActivity) activityContext).setTitle(LocalizedStrings.resolve(activityContext, R.string.app_name));
                else
                    ((MainActivity) activityContext).setTitle(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A new search replaces the list, so old rows are cleared and the search UI is collapsed.
        if (newSearch) {

            // Rows must be cleared before results arrive because onResult only appends.
            if (adapter != null) adapter.clearItems();
            // Hides the keyboard left open by typing the query.
            UiUtils.hideKeyboard(activityContext);
            if (searchView != null) {
                searchView.setIconified(true);
                searchView.setIconified(true);
                searchView.clearFocus();

                // If the query equals Constants.catalogueTitle or one of five fixed resource
                // strings, the stored query and the search field are blanked. The title set above
                // still shows the preset text. Any other query is written back into the field
                // unchanged.
                if (query.equals(LocalizedStrings.resolve(getContext(), R.string.InterpretationDuringSoundedTop)) || query.equals(Constants.catalogueTitle)
                        || query.equals(LocalizedStrings.resolve(getContext(), R.string.AnnualStrutCollectionsEcholikeAllen))
                        || query.equals(LocalizedStrings.resolve(getContext(), R.string.HttpsenwikipediaorgwindexphptitlepianooldidWavelengthOverwhelming))
                        || query.equals(LocalizedStrings.resolve(getContext(), R.string.AssessesStylesFilm))
                        || query.equals(LocalizedStrings.resolve(getContext(), R.string.MonkEvolutionMagneticNdlTechnological))) {
                    query = Constants.EMPTY;
                    searchView.setQuery(query, false);
                } else
                    searchView.setQuery(query, false);
            }
        }

    }

    @Override
    public void onResult(ArrayList<DownloadItem> items, String query) {
        // Clearing loadingMore first lets the next scroll to the end request another page.
        loadingMore = false;
        hideProgress();
        // Appends the page to the end of the list. For a new search the list was already emptied
        // in onLoadStarted.
        if (adapter != null)
            adapter.addItems(items);
    }

    @Override
    public void onListUpdated() {
        // Redraws every row after items change in place. A failing refresh is printed and ignored.
        try {
            UiUtils.refreshAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * TaskCallback interface
     */
    @Override
    public void onError() {
        // Clears loadingMore so scrolling can request again, and hides the progress bar. A
        // dismissable dialog appears only when the device reports neither Wi-Fi nor mobile data
        // and the activity is not finishing. Other errors show nothing.
        loadingMore = false;
        hideProgress();
        if (!DownloadWorker.isWifi(activityContext) && !DownloadWorker.isMobile(activityContext)) {
            // The builder is wrapped in the theme picked by Constants.themeIndex so the dialog
            // matches the app theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activityContext, UiUtils.resolveStyle(Constants.themeIndex)));
            builder.setTitle(LocalizedStrings.resolve(activityContext, R.string.KampenMustQuicklyFredPedalboard))
                    .setMessage(LocalizedStrings.resolve(activityContext, R.string.VelocityContainsStressScalingInto))
                    .setCancelable(true)
                    .setPositiveButton(LocalizedStrings.resolve(activityContext, R.string.GroveDevicesAddedYet), null);

            AlertDialog alert = builder.create();

            if (activityContext instanceof Activity && !((Activity) activityContext).isFinishing())
                alert.show();
        }
    }

    /**
     * The progress bar is in MainActivity's layout. A context of another type, or a missing view,
     * throws, and the exception is printed and ignored.
     */
    private void showProgress() {
        try {
            MainActivity mainActivity = (MainActivity) activityContext;
            ProgressBar progressBar = mainActivity.findViewById(R.id.fluctuationdamagebrought);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of showProgress, with the same failure handling.
     */
    private void hideProgress() {
        try {
            MainActivity mainActivity = (MainActivity) activityContext;
            ProgressBar progressBar = mainActivity.findViewById(R.id.fluctuationdamagebrought);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Forwards to markVideoSaved, which sets saveDone and speed 100.
     */
    void markVideoSaved(DownloadItem item) { if (adapter != null) adapter.markVideoSaved(item); }

    /**
     * Forwards to markAudioSaved, which sets videoDone and progressPercent 100.
     */
    void markAudioSaved(DownloadItem item) {
        if (adapter != null) adapter.markAudioSaved(item);
    }

    /**
     * Forwards to markVideoDownloading, which sets saveActive and the saved path.
     */
    void markVideoDownloading(DownloadItem item) {
        if (adapter != null) adapter.markVideoDownloading(item);
    }

    /**
     * Forwards to markAudioDownloading, which sets audioDone and copies the stream details.
     */
    void markAudioDownloading(DownloadItem item) {
        if (adapter != null) adapter.markAudioDownloading(item);
    }

    /**
     * Forwards to markVideoStopped, which zeroes speed, clears the save flags, sets inQueue and
     * copies the video path.
     */
    void markVideoStopped(DownloadItem item) {
        if (adapter != null) adapter.markVideoStopped(item);
    }

    /**
     * Forwards to markAudioStopped, which resets progress and download flags.
     */
    void markAudioStopped(DownloadItem item) {
        if (adapter != null) adapter.markAudioStopped(item);
    }

    /**
     * Forwards to clearVideoState, which clears the save flags.
     */
    void clearVideoState(DownloadItem item) {
        if (adapter != null) adapter.clearVideoState(item);
    }

    /**
     * Forwards to clearAudioState, which clears the audio flags and keeps progressPercent.
     */
    void clearAudioState(DownloadItem item) {
        if (adapter != null) adapter.clearAudioState(item);
    }

    /**
     * Forwards by trackId. Only the first row with that trackId changes, and an unknown trackId
     * changes nothing.
     */
    void setVideoPercent(int trackId, int value) {
        if (adapter != null) adapter.setVideoPercent(trackId, value);
    }

    /**
     * Forwards by trackId to the adapter. The new value appears on the row's next bind.
     */
    void setAudioPercent(int trackId, int value) {
        if (adapter != null) adapter.setAudioPercent(trackId, value);
    }

    /**
     * Counts toward the action limit even when there is no adapter. The count is only checked on
     * the next refreshSearchState call, not here.
     */
    void markVideoQueued(DownloadItem item) {
        if (adapter != null) adapter.markVideoQueued(item);
        actionCount++;
    }

    /**
     * Audio counterpart of markVideoQueued. It also adds one to actionCount.
     */
    void markAudioQueued(DownloadItem item) {
        if (adapter != null) adapter.markAudioQueued(item);
        actionCount++;
    }

    // Counts searches and actions and notifies the activity once a limit is reached
    private void refreshSearchState() {
        // Nothing is counted or reported when there is no context or while signatureValid.
        Context context = this.activityContext;
        if (context == null) {
            return;
        }
        if (AppEnvironment.getInstance(context).signatureValid) {
            return;
        }
        // Set on each counted search or download tap, before the limit checks.
        MainActivity.userActive = true;
        int count = this.actionCount;
        // Actions are checked first. For example, with actionCount 5 and searchCount 3, only
        // actionCount is reset and the activity is notified once. searchCount stays at 3 and
        // triggers on the next call.
        if (count > 0 && count >= 5) {
            ((MainActivity) this.activityContext).onUsageLimitReached(false);
            this.actionCount = 0;
        } else if (searchCount >= 3) {
            ((MainActivity) this.activityContext).onUsageLimitReached(false);
            searchCount = 0;
        }
    }

    /**
     * Matches by string id rather than trackId, and also clears inQueue and the audio path.
     */
    void resetAudioById(String value) {
        if (adapter != null) adapter.resetAudioById(value);
    }

    /**
     * Video counterpart of resetAudioById; it clears the video path and speed.
     */
    void resetVideoById(String value) {
        if (adapter != null) adapter.resetVideoById(value);
    }

    /**
     * Copies only selectedFormat and streamSize onto the row with the same trackId.
     */
    void updateItemMeta(DownloadItem item) {
        if (adapter != null) adapter.updateItemMetadata(item);
    }

    private void cancelAudioDownload(int position, Context context) {
        // Extra keys are resource strings resolved at call time, and the receiving service must
        // read them with the same keys. The action value here is 9, and the video variant below
        // sends 10.
        Intent intent = new Intent(context, WholenumberAmplifierVirginalLeslieLeather.class);
        // The position comes from the tapped holder's layout position, read when the tap happens.
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), adapter.getItem(position));
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 9);
        context.startService(intent);
    }

    private void cancelVideoDownload(int position, Context context) {
        Intent intent = new Intent(context, WholenumberAmplifierVirginalLeslieLeather.class);
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), adapter.getItem(position));
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 10);
        context.startService(intent);
    }

    /**
     * A title containing the StrongerThingsFamily string shows an information dialog and stops.
     * Missing storage permission only triggers the request. Otherwise the item is sent with action
     * value 2, either at once or after the countdown dialog when the activity's
     * initAudienceNetwork flag is set.
     */
    private void confirmVideoDownload(int position, Context context) {
        if (adapter.getItem(position).title.contains(LocalizedStrings.resolve(context, R.string.StrongerThingsFamily))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(LocalizedStrings.resolve(context, R.string.KampenMustQuicklyFredPedalboard));
            builder.setMessage(LocalizedStrings.resolve(context, R.string.PrincipalLouisPermittingAlong));
            builder.setPositiveButton(LocalizedStrings.resolve(context, android.R.string.ok), null);

            builder.show();

            return;
        }

        // 3 is the request code. When the permission is requested, this tap ends there without
        // starting the item.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((MainActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            // The dialog cannot be cancelled and its button starts disabled, so in this code it
            // closes only through the countdown. Its dismiss listener then starts the download.
            if (((MainActivity) context).initAudienceNetwork) {
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setOnDismissListener(dialog -> startVideoDownloadFromDialog(context, position, dialog));
                ad.setCancelable(false);
                ad.setTitle(LocalizedStrings.resolve(context, R.string.KampenMustQuicklyFredPedalboard));
                ad.setMessage(LocalizedStrings.resolve(context, R.string.IndicatePianomationBoudoir));
                ad.setPositiveButton(LocalizedStrings.resolve(context, android.R.string.ok), null);

                AlertDialog dialog = ad.create();

                // Counts down on the positive button, then dismisses the dialog
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        // Trace: the count is set to 10 and the first tick runs one second later
                        // showing 10. Each tick shows the value, decrements it and reschedules
                        // itself. Ticks at seconds 1 to 10 show 10 down to 1, and the tick at
                        // second 11 sees 0 and dismisses the dialog.
                        if (dismissCountdown <= 0) {
                            dialog.dismiss();
                        } else {
                            final String okString = LocalizedStrings.resolve(context, android.R.string.ok);
                            // The button reads the OK label, one resource string, the remaining
                            // seconds, then a second resource string.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(okString + LocalizedStrings.resolve(activityContext, R.string.SusceptiblePlaysImpossibleTechnology)
                                    + dismissCountdown + LocalizedStrings.resolve(activityContext, R.string.CoatedButSits));
                            --dismissCountdown;
                            handler.postDelayed(this, 1000);
                        }

                    }
                };

                // A finishing activity cannot host a new window, so the dialog is shown only while
                // the activity is alive.
                if (!((MainActivity) context).isFinishing()) {
                    dialog.show();
                }

                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                dismissCountdown = 10;
                handler.postDelayed(run, 1000);
            } else {
                // Without the countdown, the item goes straight to the service with action value
                // 2, the same as the dialog path.
                Intent intent = new Intent(context, WholenumberAmplifierVirginalLeslieLeather.class);
                intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), adapter.getItem(position));
                intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 2);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    context.startService(intent);

                }
            }
        }
    }

    /**
     * Runs from the dismiss listener and sends the position captured when the dialog was built,
     * not the current row under the finger.
     */
    private void startVideoDownloadFromDialog(Context context, int position, final DialogInterface dialog) {
        Intent intent = new Intent(context, WholenumberAmplifierVirginalLeslieLeather.class);
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), adapter.getItem(position));
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 2);
        context.startService(intent);
    }

    /**
     * Same gatekeeping as confirmVideoDownload, with action value 1. The direct path here also
     * checks that the item exists.
     */
    private void confirmAudioDownload(int position, Context context) {
        if (adapter.getItem(position).title.contains(LocalizedStrings.resolve(context, R.string.StrongerThingsFamily))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(LocalizedStrings.resolve(context, R.string.KampenMustQuicklyFredPedalboard));
            builder.setMessage(LocalizedStrings.resolve(context, R.string.PrincipalLouisPermittingAlong));
            builder.setPositiveButton(LocalizedStrings.resolve(context, android.R.string.ok), null);

            builder.show();

            return;
        }

        // When permission is requested, nothing else happens on this tap, as in
        // confirmVideoDownload.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((MainActivity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        } else {
            if (((MainActivity) context).initAudienceNetwork) {
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setOnDismissListener(dialog -> startAudioDownloadFromDialog(context, position, dialog));
                ad.setCancelable(false);
                ad.setTitle(LocalizedStrings.resolve(context, R.string.KampenMustQuicklyFredPedalboard));
                ad.setMessage(LocalizedStrings.resolve(context, R.string.IndicatePianomationBoudoir));
                ad.setPositiveButton(LocalizedStrings.resolve(context, android.R.string.ok), null);

                AlertDialog dialog = ad.create();

                // Counts down on the positive button, then dismisses the dialog
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        // Same tick sequence as the video dialog: 10 down to 1, then dismissal at
                        // the eleventh second.
                        if (dismissCountdown <= 0) {
                            dialog.dismiss();
                        } else {
                            final String okString = LocalizedStrings.resolve(context, android.R.string.ok);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(okString + LocalizedStrings.resolve(activityContext, R.string.SusceptiblePlaysImpossibleTechnology)
                                    + dismissCountdown + LocalizedStrings.resolve(activityContext, R.string.CoatedButSits));
                            --dismissCountdown;
                            handler.postDelayed(this, 1000);
                        }

                    }
                };

                if (!((MainActivity) context).isFinishing()) {
                    dialog.show();
                }

                // Same ordering rule as in confirmVideoDownload: the button is fetched only after
                // show(), and the shared countdown is reset just before the first tick.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                dismissCountdown = 10;
                handler.postDelayed(run, 1000);
            } else {
                if (adapter.getItem(position) != null) {
                    Intent intent = new Intent(context, WholenumberAmplifierVirginalLeslieLeather.class);
                    intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), adapter.getItem(position));
                    intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 1);
                    // ContextCompat.startForegroundService calls startForegroundService on Android
                    // O and later and plain startService below that.
                    ContextCompat.startForegroundService(context, intent);
                }
            }
        }

    }

    /**
     * Audio counterpart of startVideoDownloadFromDialog. It sends action value 1 through
     * startService.
     */
    private void startAudioDownloadFromDialog(Context context, int position, final DialogInterface dialog) {
        Intent intent = new Intent(context, WholenumberAmplifierVirginalLeslieLeather.class);
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), adapter.getItem(position));
        intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 1);
        context.startService(intent);
    }

    /**
     * Unlike resetItem, this finds the row by the stored highlighted position and also zeroes
     * retryCount and failCount. It does nothing when no row is highlighted, and otherwise ends
     * with the highlight at -1.
     */
    void clearHighlight() {
        if (highlightedPosition >= 0) {
            cancelPending();
            if (adapter != null) {
                DownloadItem current = adapter.getItem(highlightedPosition);
                if (current != null) {
                    current.playing = false;
                    current.loading = false;
                    current.retryCount = 0;
                    current.failCount = 0;
                    UiUtils.refreshItem(adapter, highlightedPosition);
                }
            }
            highlightedPosition = -1;
        }

    }

    private void cancelPending() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPending();
    }

    /**
     * One result row. The constructor wires each button to a fragment-level action, and the
     * handlers read the row's current layout position when tapped.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView thumbnail;
        final TextView infoText;
        final AppCompatButton downloadAudioButton;
        final AppCompatButton audioProgressButton;
        final AppCompatButton playAudioButton;
        final AppCompatButton downloadVideoButton;
        final AppCompatButton videoProgressButton;
        final AppCompatButton playVideoButton;
        final AppCompatButton previewButton;
        final TextView albumText;
        final TextView titleText;
        final TextView durationText;
        final ProgressBar loadProgress, itemProgress;
        final ConstraintLayout container;
        final LinearLayout extraLayout;
        final Context context;

        /**
         * listener and longListener are both the owning ItemAdapter. context is activityContext as
         * it was when the holder was created.
         */
        ItemViewHolder(View itemView, Context context, View.OnClickListener listener, View.OnLongClickListener longListener) {
            super(itemView);

            this.context = context;
            // The row's root view must be a ConstraintLayout, or this cast throws.
            container = (ConstraintLayout) itemView;
            // The adapter's onClick is empty and its onLongClick returns false for the root, so
            // root taps have no effect unless the signatureValid branch below replaces this click
            // listener.
            container.setOnClickListener(listener);
            container.setOnLongClickListener(longListener);

            thumbnail = itemView.findViewById(R.id.womenfazioliwikiquote);
            // Long-presses on this button and on downloadVideoButton go to the adapter's
            // onLongClick, which tells them apart by view id.
            downloadAudioButton = itemView.findViewById(R.id.gravityvoiceproducedsonsreverberate);
            downloadAudioButton.setClickable(true);
            downloadAudioButton.setLongClickable(true);
            downloadAudioButton.setOnLongClickListener(longListener);

            audioProgressButton = itemView.findViewById(R.id.widerthinreplicaschurches);
            playAudioButton = itemView.findViewById(R.id.popularizedemployedshareaccountsatisfy);

            downloadVideoButton = itemView.findViewById(R.id.doinghughcottage);
            downloadVideoButton.setOnLongClickListener(longListener);

            videoProgressButton = itemView.findViewById(R.id.stringingorchviacauses);
            playVideoButton = itemView.findViewById(R.id.restingconcertoleftmosttheoretically);

            previewButton = itemView.findViewById(R.id.manipulatedvoicingshop);
            itemProgress=itemView.findViewById(R.id.thumbsqualityonescrewstools);


            previewButton.setClickable(true);
            previewButton.setLongClickable(true);
            previewButton.setOnLongClickListener(longListener);

            // Button labels keep their letter case and share the app typeface.
            downloadAudioButton.setAllCaps(false);
            audioProgressButton.setAllCaps(false);
            playAudioButton.setAllCaps(false);
            downloadVideoButton.setAllCaps(false);
            videoProgressButton.setAllCaps(false);
            playVideoButton.setAllCaps(false);
            previewButton.setAllCaps(false);
            downloadAudioButton.setTypeface(Constants.typeface);
            audioProgressButton.setTypeface(Constants.typeface);
            playAudioButton.setTypeface(Constants.typeface);
            downloadVideoButton.setTypeface(Constants.typeface);
            videoProgressButton.setTypeface(Constants.typeface);
            playVideoButton.setTypeface(Constants.typeface);
            previewButton.setTypeface(Constants.typeface);

            albumText = itemView.findViewById(R.id.usefulallowedordercomposedboogiewoogie);
            albumText.setTypeface(Constants.typeface);


            // Tints are applied only below Lollipop.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ViewCompat.setBackgroundTintList(previewButton, ColorStateList.valueOf(itemColors[0]));
                ViewCompat.setBackgroundTintList(downloadAudioButton, ColorStateList.valueOf(itemColors[0]));
                ViewCompat.setBackgroundTintList(audioProgressButton, ColorStateList.valueOf(itemColors[1]));
                ViewCompat.setBackgroundTintList(playAudioButton, ColorStateList.valueOf(itemColors[0]));
                ViewCompat.setBackgroundTintList(downloadVideoButton, ColorStateList.valueOf(itemColors[0]));
                ViewCompat.setBackgroundTintList(videoProgressButton, ColorStateList.valueOf(itemColors[1]));
                ViewCompat.setBackgroundTintList(playVideoButton, ColorStateList.valueOf(itemColors[0]));
            }

            // Play buttons show the audio or video label, two Constants.SPACE values, then the
            // preview label. Progress buttons start with the same string bindItem uses for queued
            // rows.
            playAudioButton.setText(LocalizedStrings.resolve(activityContext, R.string.CristoforisWaysChopinsTelevisionWooden) + Constants.SPACE + Constants.SPACE + LocalizedStrings.resolve(activityContext, R.string.PeopleSimilarWindmillsUltimatelySurvey));
            playVideoButton.setText(LocalizedStrings.resolve(activityContext, R.string.WentProtectedCalliope) + Constants.SPACE + Constants.SPACE + LocalizedStrings.resolve(activityContext, R.string.PeopleSimilarWindmillsUltimatelySurvey));
            audioProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.DiagramThadPerformerVery));
            videoProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.DiagramThadPerformerVery));
            downloadAudioButton.setText(LocalizedStrings.resolve(activityContext, R.string.CristoforisWaysChopinsTelevisionWooden));
            downloadVideoButton.setText(LocalizedStrings.resolve(activityContext, R.string.WentProtectedCalliope));

            // While signatureValid, rows lose both download buttons and the preview button, and
            // the row root gets its own click handler.
            if (AppEnvironment.getInstance(this.context).signatureValid) {
                downloadAudioButton.setVisibility(View.GONE);
                downloadVideoButton.setVisibility(View.GONE);

                previewButton.setVisibility(View.GONE);
                itemView.setOnClickListener(v -> {
                    onRootClick(v);
                });
            }
            // Routing: playAudioButton and playVideoButton start PlaybackService directly.
            // audioProgressButton and videoProgressButton start DownloadService.
            // downloadAudioButton and downloadVideoButton go through the confirm flows,
            // previewButton plays, and thumbnail shows track info.
            playAudioButton.setOnClickListener(v -> {
                onPlayAudioClick(v);
            });

            audioProgressButton.setOnClickListener(v -> {
                onCancelAudioClick(v);
            });

            downloadAudioButton.setOnClickListener(v -> {
                onDownloadAudioClick(v);
            });

            playVideoButton.setOnClickListener(v -> {
                onPlayVideoClick(v);
            });
            videoProgressButton.setOnClickListener(v -> {
                onCancelVideoClick(v);
            });

            downloadVideoButton.setOnClickListener(v -> {
                onDownloadVideoClick(v);
            });
            previewButton.setOnClickListener(v -> {
                onPreviewClick(v);
            });


            // This replaces the adapter long-click listener set on previewButton above, because a
            // view keeps only one.
            previewButton.setOnLongClickListener(v -> {
                return onPreviewLongClick(v);
            });
            thumbnail.setOnClickListener(v -> {
                onThumbnailClick(v);
            });

            infoText = itemView.findViewById(R.id.pickupampbrandsgauthierwar);
            titleText = itemView.findViewById(R.id.romanticornatelybasswood);
            loadProgress = itemView.findViewById(R.id.sabraconsoleseparateschoolssquares);

            // The progress drawable is built for the current theme index.
            loadProgress.setProgressDrawable(UiUtils.createProgressDrawable(this.context, Constants.themeIndex));
            durationText = itemView.findViewById(R.id.chosentestedinvolve);
            extraLayout = itemView.findViewById(R.id.bobprominentlypianinodeantempers);
        }

        //Click listener of whole search item view
        @Override
        public void onClick(View view) {

        }


        private void onRootClick(View view) {
            // Shows track info for the row's current layout position.
            showItemTitle(this.getLayoutPosition());
        }


        private void onPlayAudioClick(View view) {
            // Only id, title and audioPath are copied into the new item. resolveStreams false and
            // a one-item playlist at index 0 replace any existing queue.
            DownloadItem item = adapter.getItem(this.getLayoutPosition());
            DownloadItem copy = new DownloadItem(item.id);
            copy.title = item.title;
            copy.audioPath = item.audioPath;

            // The static PlaybackService fields are written before the service is started, so the
            // intent finds the new one-item playlist already in place.
            PlaybackService.resolveStreams = false;
            PlaybackService.playlist = new ArrayList<>();
            PlaybackService.playlist.add(copy);

            if (MainActivity.resultTitleView != null)
                MainActivity.resultTitleView.setText(copy.title);

            PlaybackService.playlistIndex = 0;

            Intent intent = new Intent(activityContext, PlaybackService.class);

            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), PlaybackService.PLAY_AUDIO);
            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.BandsShowingBending), 0);

            // Started through activityContext, which must still be valid when the button is
            // tapped.
            activityContext.startService(intent);

        }

        private void onCancelAudioClick(View view) {
            // Sends the current row to cancelAudioDownload using the fragment's context.
            cancelAudioDownload(this.getLayoutPosition(), activityContext);
        }

        private void onDownloadAudioClick(View view) {
            // Checks the usage limits before confirming. The tap itself does not raise
            // actionCount, which rises only when markAudioQueued is called later.
            refreshSearchState();
            confirmAudioDownload(this.getLayoutPosition(), activityContext);
        }


        private void onPlayVideoClick(View view) {
            // Same as onPlayAudioClick but copies videoPath and sends PLAY_VIDEO without a start
            // index.
            DownloadItem item = adapter.getItem(this.getLayoutPosition());
            DownloadItem copy = new DownloadItem(item.id);
            copy.title = item.title;
            copy.videoPath = item.videoPath;

            PlaybackService.resolveStreams = false;
            PlaybackService.playlist = new ArrayList<>();
            PlaybackService.playlist.add(copy);

            // Same title update as the audio play path.
            if (MainActivity.resultTitleView != null)
                MainActivity.resultTitleView.setText(copy.title);

            PlaybackService.playlistIndex = 0;

            Intent intent = new Intent(activityContext, PlaybackService.class);

            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), PlaybackService.PLAY_VIDEO);

            activityContext.startService(intent);
        }

        private void onCancelVideoClick(View view) {
            // Video counterpart of onCancelAudioClick.
            cancelVideoDownload(this.getLayoutPosition(), activityContext);
        }

        private void onDownloadVideoClick(View view) {
            // Same limit check as onDownloadAudioClick before the video flow.
            refreshSearchState();

            confirmVideoDownload(this.getLayoutPosition(), activityContext);
        }

        private void onPreviewClick(View view) {
            try {
                // A short tap previews through the audio branch and raises the play counter.
                // Exceptions are printed and ignored.
                playPreview(this.getLayoutPosition(), context, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private boolean onPreviewLongClick(View view) {
            try {
                if (AppEnvironment.getInstance(view.getContext()).signatureValid) {
                    return false;
                }
                android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
                android.content.SharedPreferences.Editor editor = settings.edit();
                // Writes 11 to the play counter, which is past the value 10 that shows the
                // snackbar in playPreview. The press is reported as consumed unless
                // signatureValid.
                editor.putInt(LocalizedStrings.resolve(activityContext, R.string.HorizontalDaysCompactPreserveOff), 11).apply();
                // After the counter write, plays through the video branch of playPreview. That
                // branch does not touch the counter.
                playPreview(this.getLayoutPosition(), context, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }


        private void onThumbnailClick(View view) {
            // Same action as a root tap: show track info for this row.
            showItemTitle(this.getLayoutPosition());
        }

        void playPreview(int position, Context context, boolean playAudio) {
            //If already running, stop here
            if (highlightedPosition == position) {
                // The service is stopped only if a player exists and is not set to play when
                // ready. The activity reset below runs in every case.
                if (PlaybackService.player != null && !PlaybackService.player.getPlayWhenReady()) {
                    PlaybackService.stopPlayback();
                }
                if (activityContext instanceof MainActivity) ((MainActivity) activityContext).pausePlaybackAndReset(true);

                // Returns without redrawing the row, so its playing flag stays set until resetItem
                // or clearHighlight clears it.
                highlightedPosition = -1;
                return;
            } else {
                // Tapping a different row first resets whatever preview is running before the new
                // one starts.
                if (highlightedPosition > -1 && activityContext instanceof MainActivity) ((MainActivity) activityContext).pausePlaybackAndReset(true);
            }


            // A shared-preference counter rises by one per play tap, while non-play taps leave it
            // unchanged. The snackbar appears when the stored value was exactly 10, so on the 11th
            // play from 0. onPreviewLongClick writes 11, which skips that prompt from then on.
            if (!AppEnvironment.getInstance(activityContext).signatureValid) {
                android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activityContext);
                int v = settings.getInt(LocalizedStrings.resolve(activityContext, R.string.HorizontalDaysCompactPreserveOff), 0);
                if (playAudio) {
                    android.content.SharedPreferences.Editor editor = settings.edit();
                    editor.putInt(LocalizedStrings.resolve(activityContext, R.string.HorizontalDaysCompactPreserveOff), v + 1).apply();

                    if (v == 10)
                        UiUtils.showSnackbar(getView(),
                                String.format(LocalizedStrings.resolve(activityContext, R.string.DerivedSidneyRelationshipStopping), LocalizedStrings.resolve(activityContext, R.string.PerformerDupontCollegeExistence)),
                                10000,
                                LocalizedStrings.resolve(activityContext, R.string.GroveDevicesAddedYet),
                                null
                        );
                }
            }
            // The highlight is set before the service starts, so a quick second tap on this row
            // takes the stop path above.
            highlightedPosition = position;
            // getItem returns null for a position past the end. The try blocks below then catch
            // the resulting exception.
            DownloadItem target = adapter.getItem(position);
            // Both branches set the row playing and replace the static playlist with this single
            // item. They differ only in the action sent: PLAY_VIDEO here and PLAY_AUDIO below.
            if (!playAudio) {
                try {
                    target.playing = true;
                    target.loading = false;
                    UiUtils.refreshItem(adapter, position);

                    // The full list item is queued with resolveStreams true, unlike the play
                    // buttons, which queue a trimmed copy with it false.
                    PlaybackService.resolveStreams = true;
                    PlaybackService.playlist = new ArrayList<>();
                    PlaybackService.playlist.add(target);
                    PlaybackService.playlistIndex = 0;


                    if (MainActivity.resultTitleView != null)
                        MainActivity.resultTitleView.setText(target.title);


                    Intent intent = new Intent(activityContext, PlaybackService.class);

                    intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), PlaybackService.PLAY_VIDEO);
                    activityContext.startService(intent);

                } catch (Exception e) {
                    // On failure the row's flags return to idle and the row is redrawn.
                    e.printStackTrace();
                    target.playing = false;
                    target.loading = false;
                    UiUtils.refreshItem(adapter, position);
                }
            } else {
                try {
                    target.playing = true;
                    target.loading = false;
                    UiUtils.refreshItem(adapter, position);

                    PlaybackService.resolveStreams = true;
                    PlaybackService.playlist = new ArrayList<>();
                    PlaybackService.playlist.add(target);
                    PlaybackService.playlistIndex = 0;


                    if (MainActivity.resultTitleView != null)
                        MainActivity.resultTitleView.setText(target.title);

                    Intent intent = new Intent(activityContext, PlaybackService.class);

                    intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), PlaybackService.PLAY_AUDIO);
                    activityContext.startService(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                    target.playing = false;
                    target.loading = false;
                    UiUtils.refreshItem(adapter, position);
                }

            }

        }

        /**
         * Does nothing without a context or while signatureValid. If splitting the title on
         * Constants.SPACE gives at most 2 pieces, the artist is appended after a Constants.SPACE.
         * Otherwise only the title is sent. For example, a two-word title gets its artist added
         * and a five-word title does not.
         */
        private void showItemTitle(int position) {

            if (activityContext == null) return;
            if (AppEnvironment.getInstance(activityContext).signatureValid) {
                return;
            }
            if (adapter.getItem(position).title.split(Constants.SPACE).length <= 2)
                ((MainActivity) context).showTrackInfo(adapter.getItem(position).title + Constants.SPACE + adapter.getItem(position).artist);
            else
                ((MainActivity) context).showTrackInfo(adapter.getItem(position).title);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false, so a long-press routed here is not consumed.
            return false;
        }

    }

    /**
     * Owns the DownloadItem list. Each state method finds the first row by trackId, or by string
     * id for the two reset methods, changes its flags and calls notifyItemChanged at that index.
     */
    class ItemAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
        private final ArrayList<DownloadItem> items;

        ItemAdapter() {
            items = new ArrayList<>();
            // Without stable ids, RecyclerView matches rows only by position.
            setHasStableIds(false);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photoednapianofortecolours, parent, false);
            // Every holder shares this adapter as its click and long-click listener.
            return new ItemViewHolder(view, activityContext, this, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((ItemViewHolder) viewHolder, position);
        }

        public void bindItem(final ItemViewHolder holder, int position) {
            // A position past the end gives null. The holder then keeps whatever its previous bind
            // drew.
            DownloadItem item = getItem(position);

            if (item == null)
                return;

            // Tags hold the bind-time position, which onLongClick reads to find the item.
            holder.container.setTag(position);
            holder.downloadAudioButton.setTag(position);
            holder.downloadVideoButton.setTag(position);
            holder.previewButton.setTag(position);
            // resetItem redraws the row at the item's bind-time position.
            item.position = position;


            // Update item view
            holder.titleText.setText(item.title);

            // A progress of 0 makes the bar INVISIBLE rather than GONE, so it keeps its space and
            // the row does not change size when loading starts.
            holder.loadProgress.setProgress(item.progress);

            if (item.progress == 0) {
                holder.loadProgress.setVisibility(View.INVISIBLE);
            } else {
                holder.loadProgress.setVisibility(View.VISIBLE);
            }

            // The album line reads a resource label, a Constants.SPACE, then the album, or
            // Constants.EMPTY when there is no album.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(item.album))
                holder.albumText.setText(LocalizedStrings.resolve(activityContext, R.string.ProduceEmotionalIndividual) + Constants.SPACE + item.album);
            else
                holder.albumText.setText(Constants.EMPTY);

            holder.durationText.setText(item.duration);

            // Set thumbnail
            if (activityContext == null) activityContext = getActivity();

            // A null or empty URL shows the system warning icon. The launcher icon is the
            // placeholder while Picasso loads, and also the fallback if the load call throws.
            if (item.thumbnailUrl != null && !item.thumbnailUrl.isEmpty()) {
                try {
                    Picasso.get().load(item.thumbnailUrl).placeholder(R.mipmap.ic_launcher).into(holder.thumbnail);
                } catch (Exception e) {
                    holder.thumbnail.setImageResource(R.mipmap.ic_launcher);
                    e.printStackTrace();
                }
            } else {
                holder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);
            }

            holder.previewButton.setVisibility(View.VISIBLE);

            // Background and preview label are chosen in order: playing, then loading, then idle.
            // Playing and loading both use the highlight colour and show the
            // HandicapCreatesEndGlued text unless signatureValid.
            if (item.playing) {
                holder.container.setBackgroundColor(highlightBackgroundColor);
                holder.previewButton.setText(LocalizedStrings.resolve(activityContext, R.string.JstorRailWiktionaryConcerts));
                holder.itemProgress.setVisibility(View.GONE);

                if (!AppEnvironment.getInstance(activityContext).signatureValid) {
                    holder.infoText.setText(LocalizedStrings.resolve(activityContext, R.string.HandicapCreatesEndGlued));
                }
            } else {
                // The extra area is only ever made visible here, never hidden. Once shown on a
                // holder it stays shown on later binds. It opens when no format is chosen and no
                // audio or video streams are known, or whenever Constants.detailsEnabled is false.
                if (holder.extraLayout.getVisibility() != View.VISIBLE &&
                        (
                                (item.selectedFormat == -1 && item.audioStreams.size() == 0 && item.videoStreams.size() == 0)
                                        || !Constants.detailsEnabled
                        )
                ) {
                    holder.extraLayout.setVisibility(View.VISIBLE);
                    holder.infoText.setText(item.statusText);
                }

                if (item.loading) {
                    holder.container.setBackgroundColor(highlightBackgroundColor);
                    holder.previewButton.setText(LocalizedStrings.resolve(activityContext, R.string.DiagramThadPerformerVery));
                    holder.itemProgress.setVisibility(View.VISIBLE);
                    holder.itemProgress.bringToFront();
                    if (!AppEnvironment.getInstance(activityContext).signatureValid) {
                        holder.infoText.setText(LocalizedStrings.resolve(activityContext, R.string.HandicapCreatesEndGlued));
                    }
                } else {
                    holder.container.setBackgroundColor(normalBackgroundColor);
                    holder.itemProgress.setVisibility(View.GONE);
                    holder.infoText.setText(item.statusText);
                    holder.previewButton.setText(LocalizedStrings.resolve(activityContext, R.string.PeopleSimilarWindmillsUltimatelySurvey));
                }
            }

            // Set queue button interaction
            if (AppEnvironment.getInstance(activityContext).signatureValid) {
                // The title is lower-cased before the SpecificallyConsideredWellknownDamper string
                // is removed. That string therefore matches only in its lower-case form.
                holder.titleText.setText(item.title.toLowerCase().replace(LocalizedStrings.resolve(activityContext, R.string.SpecificallyConsideredWellknownDamper), Constants.EMPTY));

                // Audio buttons pick one state in priority order: videoDone shows play,
                // videoActive shows progress with the queued label, and audioDone shows the
                // percent. Otherwise the download button shows. markAudioQueued,
                // markAudioDownloading and markAudioSaved set these flags in that order.
                if (item.videoDone) {
                    showAudioPlayState(holder);
                } else if (item.videoActive) {
                    showAudioProgressState(holder);
                    holder.audioProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.DiagramThadPerformerVery));

                } else if (item.audioDone) {
                    // The progress state is switched on only when it is not already showing.
                    // Frequent percent updates then change just the text.
                    if (holder.audioProgressButton.getVisibility() != View.VISIBLE) {
                        showAudioProgressState(holder);
                    }

                    holder.audioProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.WebsiteWeightStreamDirectConstruct) + item.progressPercent + LocalizedStrings.resolve(activityContext, R.string.SongsKnownRecordingBecomeThroughout));

                } else {
                    showAudioDownloadState(holder);
                }
            } else {
                // Same audio order outside signatureValid. Here a Constants.SPACE separates the
                // prefix from the percent. For example, progressPercent 42 reads prefix, space,
                // 42, suffix.
                if (item.videoDone) {
                    showAudioPlayState(holder);

                } else if (item.videoActive) {
                    showAudioProgressState(holder);

                    holder.audioProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.DiagramThadPerformerVery));

                } else if (item.audioDone) {
                    if (holder.audioProgressButton.getVisibility() != View.VISIBLE) {
                        showAudioProgressState(holder);
                    }
                    holder.audioProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.WebsiteWeightStreamDirectConstruct) + Constants.SPACE + item.progressPercent + LocalizedStrings.resolve(activityContext, R.string.SongsKnownRecordingBecomeThroughout));

                } else {
                    showAudioDownloadState(holder);
                }

                // Save-button states apply only outside signatureValid and only while
                // Constants.saveEnabled. videoProgressButton shows item.speed as its figure.
                if (Constants.saveEnabled) {
                    // Save order: saveDone shows play, saveQueued shows the queued label, and
                    // saveActive shows the speed figure. Otherwise the download button shows.
                    // markVideoQueued, markVideoDownloading and markVideoSaved move a row through
                    // these states.
                    if (item.saveDone) {
                        showVideoPlayState(holder);
                    } else if (item.saveQueued) {
                        showVideoProgressState(holder);
                        holder.videoProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.DiagramThadPerformerVery));
                    } else if (item.saveActive) {
                        if (holder.videoProgressButton.getVisibility() != View.VISIBLE) {
                            showVideoProgressState(holder);
                        }
                        holder.videoProgressButton.setText(LocalizedStrings.resolve(activityContext, R.string.WebsiteWeightStreamDirectConstruct) + Constants.SPACE + item.speed + LocalizedStrings.resolve(activityContext, R.string.SongsKnownRecordingBecomeThroughout));
                    } else {
                        showVideoDownloadState(holder);
                    }
                }
            }
        }

        /**
         * Each show helper makes one of a kind's three buttons visible and hides the other two, so
         * a row never shows two states of the same kind.
         */
        private void showAudioDownloadState(ItemViewHolder holder) {
            holder.downloadAudioButton.setVisibility(View.VISIBLE);
            holder.audioProgressButton.setVisibility(View.GONE);
            holder.playAudioButton.setVisibility(View.GONE);
        }

        private void showAudioProgressState(ItemViewHolder holder) {
            holder.downloadAudioButton.setVisibility(View.GONE);
            holder.audioProgressButton.setVisibility(View.VISIBLE);
            holder.playAudioButton.setVisibility(View.GONE);
        }

        private void showAudioPlayState(ItemViewHolder holder) {
            holder.downloadAudioButton.setVisibility(View.GONE);
            holder.audioProgressButton.setVisibility(View.GONE);
            holder.playAudioButton.setVisibility(View.VISIBLE);
        }

        private void showVideoDownloadState(ItemViewHolder holder) {
            holder.downloadVideoButton.setVisibility(View.VISIBLE);
            holder.videoProgressButton.setVisibility(View.GONE);
            holder.playVideoButton.setVisibility(View.GONE);
        }

        private void showVideoProgressState(ItemViewHolder holder) {
            holder.downloadVideoButton.setVisibility(View.GONE);
            holder.videoProgressButton.setVisibility(View.VISIBLE);
            holder.playVideoButton.setVisibility(View.GONE);
        }

        private void showVideoPlayState(ItemViewHolder holder) {
            holder.downloadVideoButton.setVisibility(View.GONE);
            holder.videoProgressButton.setVisibility(View.GONE);
            holder.playVideoButton.setVisibility(View.VISIBLE);
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A position at or past the end returns null instead of throwing.
         */
        DownloadItem getItem(int pos) {
            if (items.size() > pos)
                return items.get(pos);

            return null;
        }

        /**
         * A linear search that returns the first item whose id equals the argument, or null.
         */
        DownloadItem findItemById(String id) {
            for (DownloadItem item : items) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
            return null;
        }

        void clearItems() {
            items.clear();
            // A full refresh is needed because every row is removed at once.
            notifyDataSetChanged();
        }

        /**
         * Both branches append, since index 0 is the end of an empty list. For example, 20 rows
         * plus a page of 10 gives rows 0 to 29, and the whole list is redrawn.
         */
        void addItems(ArrayList<DownloadItem> items) {
            if (this.items.size() == 0)
                this.items.addAll(0, items);
            else
                this.items.addAll(this.items.size(), items);

            notifyDataSetChanged();
        }

        void markAudioQueued(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                // The instanceof test skips null entries while index still advances, so index
                // stays equal to the adapter position passed to notifyItemChanged. The same
                // pattern appears in the loops below.
                if (current instanceof DownloadItem) {
                    DownloadItem loaded = (DownloadItem) current;
                    if (loaded.trackId == item.trackId) {
                        // videoActive alone makes bindItem show the audio progress button with the
                        // queued label.
                        loaded.videoActive = true;
                        loaded.videoDone = false;
                        loaded.audioDone = false;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void markVideoQueued(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem running = (DownloadItem) current;
                    if (running.trackId == item.trackId) {
                        // Moves the save state to queued: saveQueued true and the other two flags
                        // false.
                        running.saveQueued = true;
                        running.saveDone = false;
                        running.saveActive = false;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void markAudioDownloading(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem streaming = (DownloadItem) current;
                    if (streaming.trackId == item.trackId) {
                        // Moves the audio row to its in-progress state and takes over the stream
                        // details from the incoming item. Later binds, including the extra-area
                        // check, then see the resolved formats and streams.
                        streaming.audioDone = true;
                        streaming.videoActive = false;
                        streaming.videoDone = false;
                        streaming.audioPath = item.audioPath;
                        streaming.format = item.format;
                        streaming.sourceUrl = item.sourceUrl;
                        streaming.selectedFormat = item.selectedFormat;
                        streaming.audioStreams = item.audioStreams;
                        streaming.videoStreams = item.videoStreams;
                        streaming.streamSize = item.streamSize;
                        streaming.fileSize = item.fileSize;
                        streaming.tags = item.tags;
                        streaming.extraInfo = item.extraInfo;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void markVideoDownloading(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem idle = (DownloadItem) current;
                    if (idle.trackId == item.trackId) {
                        // Moves the save state to active and records the incoming video path.
                        idle.saveActive = true;
                        idle.saveQueued = false;
                        idle.saveDone = false;
                        idle.videoPath = item.videoPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        /**
         * Sets progressPercent, which the audioDone state shows in audioProgressButton.
         */
        void setAudioPercent(int trackId, int value) {
            // Example: value 42 on the row with trackId 7 shows 42 in that row's progress text on
            // its next bind.
            int position = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem queued = (DownloadItem) current;
                    if (queued.trackId == trackId) {
                        queued.progressPercent = value;
                        notifyItemChanged(position);
                        break;
                    }
                }
                position = position + 1;
            }
        }

        /**
         * Sets speed, which the saveActive state shows in videoProgressButton.
         */
        void setVideoPercent(int trackId, int value) {
            // Writes item.speed, which bindItem shows as the save progress figure.
            int position = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem pending = (DownloadItem) current;
                    if (pending.trackId == trackId) {
                        pending.speed = value;
                        notifyItemChanged(position);
                        break;
                    }
                }
                position = position + 1;
            }
        }

        void clearAudioState(DownloadItem item) {
            int index = 0;
            // Puts the audio row back on the download button while keeping progressPercent and the
            // stream details. inQueue is set to true.
            for (DownloadItem cached : items) {
                if (cached.trackId == item.trackId) {
                    cached.inQueue = true;
                    cached.audioDone = false;
                    cached.videoDone = false;
                    cached.videoActive = false;
                    cached.audioPath = item.audioPath;
                    cached.selectedFormat = item.selectedFormat;

                    notifyItemChanged(index);
                    break;
                }
                index = index + 1;
            }
        }

        void clearVideoState(DownloadItem item) {
            int position = 0;
            // Puts the save row back on its download button and sets inQueue to true.
            for (DownloadItem tracked : items) {
                if (tracked.trackId == item.trackId) {
                    tracked.inQueue = true;
                    tracked.saveDone = false;
                    tracked.saveQueued = false;
                    tracked.saveActive = false;
                    tracked.videoPath = item.videoPath;

                    notifyItemChanged(position);
                    break;
                }
                position = position + 1;
            }
        }

        void markAudioStopped(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem paused = (DownloadItem) current;
                    if (paused.trackId == item.trackId) {
                        // Same as clearAudioState, except progressPercent returns to 0.
                        paused.progressPercent = 0;
                        paused.inQueue = true;
                        paused.audioDone = false;
                        paused.videoDone = false;
                        paused.videoActive = false;
                        paused.audioPath = item.audioPath;
                        paused.selectedFormat = item.selectedFormat;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void markVideoStopped(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem saved = (DownloadItem) current;
                    if (saved.trackId == item.trackId) {
                        // Same as clearVideoState, except speed returns to 0.
                        saved.speed = 0;
                        saved.inQueue = true;
                        saved.saveActive = false;
                        saved.saveQueued = false;
                        saved.saveDone = false;
                        saved.videoPath = item.videoPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void markAudioSaved(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem downloaded = (DownloadItem) current;
                    if (downloaded.trackId == item.trackId) {
                        // Final audio state: videoDone shows the play button, progressPercent is
                        // 100, and audioPath is taken from the finished item. onPlayAudioClick
                        // later copies that path.
                        downloaded.progressPercent = 100;
                        downloaded.audioDone = false;
                        downloaded.videoDone = true;
                        downloaded.videoActive = false;
                        downloaded.audioPath = item.audioPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void markVideoSaved(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem finished = (DownloadItem) current;
                    if (finished.trackId == item.trackId) {
                        // Final save state. speed is set to 100, and videoPath is what
                        // onPlayVideoClick later copies.
                        finished.speed = 100;
                        finished.saveActive = false;
                        finished.saveDone = true;
                        finished.saveQueued = false;
                        finished.videoPath = item.videoPath;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void resetAudioById(String id) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem selected = (DownloadItem) current;
                    // Matches by string id, first match only. Unlike the stop methods, it clears
                    // inQueue and sets audioPath to null instead of keeping the path.
                    if (selected.id.equals(id)) {
                        selected.progressPercent = 0;
                        selected.inQueue = false;
                        selected.audioDone = false;
                        selected.videoDone = false;
                        selected.videoActive = false;
                        selected.audioPath = null;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void resetVideoById(String id) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem stopped = (DownloadItem) current;
                    // Video counterpart of resetAudioById: speed 0, save flags and inQueue
                    // cleared, and videoPath null.
                    if (stopped.id.equals(id)) {
                        stopped.speed = 0;
                        stopped.inQueue = false;
                        stopped.saveActive = false;
                        stopped.saveQueued = false;
                        stopped.saveDone = false;
                        stopped.videoPath = null;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        void updateItemMetadata(DownloadItem item) {
            int index = 0;
            for (Object current : items) {
                if (current instanceof DownloadItem) {
                    DownloadItem info = (DownloadItem) current;
                    if (info.trackId == item.trackId) {
                        // Copies only the chosen format and its size; download flags are left as
                        // they are.
                        info.selectedFormat = item.selectedFormat;
                        info.streamSize = item.streamSize;
                        notifyItemChanged(index);
                        break;
                    }
                }
                index = index + 1;
            }
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false while signatureValid and for any view other than the two download
            // buttons, including the row root. Those presses are not consumed.
            if (AppEnvironment.getInstance(view.getContext()).signatureValid)
                return false;

            // This long-press is on downloadAudioButton. Items already active or done consume the
            // press without a menu.
            if (view.getId() == R.id.gravityvoiceproducedsonsreverberate) {
                //Long press to show options
                if (view.getTag() != null && view.getTag() instanceof Integer) {
                    // The tag is the position stored in bindItem, so the menu is for the row as it
                    // was last bound.
                    int position = (int) view.getTag();

                    DownloadItem item = adapter.getItem(position);
                    if (item.videoDone || item.audioDone || item.videoActive)
                        return true;


                    // The menu size follows getSourceOptions and each entry shows its index.
                    // Entry 4 gets a different suffix from the rest.
                    String[] optMenu = new String[UiUtils.getSourceOptions(view.getContext()).length];


                    // For example, with five options the entries are numbered 0 to 4 and only
                    // index 4 gets ConsoleDynamicStopping. With fewer than five options, no entry
                    // does.
                    for (int index = 0; index < optMenu.length; index++) {
                        String str = LocalizedStrings.resolve(view.getContext(), R.string.MeaningChordsFloorPapeQrs) + Constants.SPACE + index + Constants.SPACE + LocalizedStrings.resolve(view.getContext(), R.string.SusceptiblePlaysImpossibleTechnology);
                        if (index == 4)
                            str += LocalizedStrings.resolve(view.getContext(), R.string.ConsoleDynamicStopping);
                        else
                            str += LocalizedStrings.resolve(view.getContext(), R.string.BrokeFilmSpruce);
                        str += LocalizedStrings.resolve(view.getContext(), R.string.CoatedButSits);

                        optMenu[index] = str;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    // The picked index i is passed on unchanged as the option extra.
                    AlertDialog dialog = builder.setTitle(item.title)
                            .setItems(optMenu, (dialogInterface, i) -> {
                                onDownloadOptionPicked(item, dialogInterface, i);
                            })
                            .setCancelable(true)
                            .create();


                    // A failing show is printed and ignored, and the press is still reported as
                    // consumed.
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return true;
                }
            } else if (view.getId() == R.id.doinghughcottage) {
                // downloadVideoButton long-press. Its tag is always set in bindItem, so the cast
                // expects an Integer.
                int position = (int) view.getTag();
                // Unlike the audio menu, there is no state check, so the menu opens for rows in
                // any save state.
                DownloadItem item = adapter.getItem(position);

                // Three fixed entries. Their order must match the index mapping in
                // onQualityOptionPicked.
                String[] optMenu = {LocalizedStrings.resolve(view.getContext(), R.string.SampledMovementsOriginElectronic),
                        LocalizedStrings.resolve(view.getContext(), R.string.AmplifiersRyleyRosiePrincipalInner),
                        LocalizedStrings.resolve(view.getContext(), R.string.SoundCoatedInfluenceInventionDragons)};


                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                AlertDialog dialog = builder.setTitle(item.title)
                        .setItems(optMenu, (dialogInterface, i) -> {
                            onQualityOptionPicked(item, dialogInterface, i);
                        })
                        .setCancelable(true)
                        .create();

                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
            return false;
        }

        /**
         * Sends the item with the chosen option index and action value 1, the same value as the
         * audio confirm flow.
         */
        private void onDownloadOptionPicked(DownloadItem item, DialogInterface dialogInterface, int i) {
            Intent intent = new Intent(activityContext, WholenumberAmplifierVirginalLeslieLeather.class);
            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), item);
            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.IncreasesExpensiveSatisfyDorothyFlash), i);
            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 1);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activityContext.startService(intent);
            } else
                activityContext.startService(intent);
        }

        private void onQualityOptionPicked(DownloadItem item, DialogInterface dialogInterface, int index) {
            Intent intent = new Intent(activityContext, WholenumberAmplifierVirginalLeslieLeather.class);
            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.NeedEllingtonsCastingIdentical), item);
            String key = LocalizedStrings.resolve(activityContext, R.string.HughBoogiewoogieQuieterFashion);
            int quality = 1;
            // Example: entry 1 gives quality 720. Entry 2, or any index past 1, keeps the default
            // of 1.
            if (index == 0) {
                quality = 1080;
            } else if (index == 1) {
                quality = 720;
            }
            intent.putExtra(key, quality);
            // Action value 2, the same as the video confirm flow.
            intent.putExtra(LocalizedStrings.resolve(activityContext, R.string.RavelStephaneHybrid), 2);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activityContext.startService(intent);
            } else
                activityContext.startService(intent);
        }


    }
}
