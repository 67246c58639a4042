/*
 * Keeps a list of queued and finished audio and video downloads in a RecyclerView, and lets the
 * user play, share, cancel or delete them from that list. reloadItems creates the DownloadsAdapter
 * once and, on a background thread, reads queued and finished rows from DownloadsDatabase; the
 * result is posted to the main looper. Other code feeds progress, status and completion events
 * through the package-private fragment methods, which forward to the adapter only when it exists.
 * The adapter finds a row by recordId plus its audio or video kind, then updates that row or
 * inserts a new one at the top. onAttach must run before any holder is built, because
 * activityContext and the button colors are set there.
 */
package com.taldaro.sounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment that lists downloads and their progress
 */

public class DownloadsFragment extends androidx.fragment.app.Fragment
{
    /**
     * Set to the hosting activity in onAttach and read by almost every method here. It is null
     * before attachment, so the two database getters return null instead of querying.
     */
    public Context activityContext;
    /**
     * Assigned only in onCreateView. The add, progress and completion methods null-check it before
     * scrolling, because their events can arrive while no view exists.
     */
    private RecyclerView recyclerView;
    /**
     * These defaults hold only until onAttach replaces them with theme colors. DownloadViewHolder
     * reads them when it is constructed, so only holders built after attachment get the themed
     * values.
     */
    private int deleteButtonColor = Color.GRAY, deleteTextColor = Color.BLACK, normalButtonColor = Color.GRAY;
    /**
     * Created lazily by reloadItems and kept when the view is recreated, because onCreateView
     * builds one only when none exists. While it is null, every fragment-level delegate returns
     * early or returns 0, except addVideoItem and addAudioItem, which create it first.
     */
    private DownloadsAdapter adapter;
    /**
     * Reset and started at the start of each audio progress update in the adapter, and stopped
     * when an existing row takes that update.
     */
    private org.apache.commons.lang3.time.StopWatch progressTracker = new org.apache.commons.lang3.time.StopWatch();

    /**
     * Returns the queued rows from DownloadsDatabase, or null when the fragment is not attached.
     * replaceItems reads null here as "keep the current list".
     */
    private ArrayList<DownloadItem> getQueuedItems()
    {
        if (this.activityContext != null)
        {
            return DownloadsDatabase.getInstance(this.activityContext).loadQueuedItems();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the finished rows from DownloadsDatabase, or null when not attached. A null result
     * means no finished rows are put in front of the list.
     */
    private ArrayList<DownloadItem> getFinishedItems()
    {
        if (this.activityContext != null)
        {
            return DownloadsDatabase.getInstance(this.activityContext).loadFinishedItems();
        }
        else
        {
            return null;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Takes getActivity() rather than the context argument, so that later casts of
        // activityContext to MainActivity or Activity apply to the hosting activity.
        this.activityContext = getActivity();

        // Each color comes from UiUtils.resolveColors with one theme attribute and one color
        // resource, keeping element 0 of the returned array. The colors must be in place before
        // the first holder is built, because the holder constructor tints the buttons with them.
        deleteButtonColor = UiUtils.resolveColors(this.activityContext, new int[]{R.attr.customAttrBtnDeleteColor}, new int[]{R.color.customColorBtnDelete})[0];
        deleteTextColor = UiUtils.resolveColors(this.activityContext, new int[]{R.attr.customAttrBtnDeleteTextColor}, new int[]{R.color.customColorTextPrimaryWhite})[0];
        normalButtonColor = UiUtils.resolveColors(this.activityContext, new int[]{R.attr.colorPrimaryDark}, new int[]{R.color.customColorBtnNormal})[0];
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Creates the adapter early and, while its list is empty, starts the background load, so
        // rows can already be arriving when onCreateView attaches the adapter.
        this.reloadItems(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.trickyresponsetogetheranythingbarely, container, false);
        // Makes sure an adapter exists before setAdapter below. reloadItems creates it
        // synchronously and loads its rows on a background thread.
        if (this.adapter == null)
        {
            this.reloadItems(false);
        }
        this.recyclerView = view.findViewById(R.id.theirresonategiraffes);
        // Stops any fling as soon as the list enters the settling state. The list therefore halts
        // when the finger lifts instead of coasting.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING)
                {
                    recyclerView.stopScroll();
                }
            }
        });
        // With no item animator, the frequent notifyItemChanged calls from progress updates redraw
        // rows in place, without a change animation each time.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activityContext);
        this.recyclerView.setLayoutManager(layoutManager);
        // The adapter set here is the same object that the fragment-level event methods forward
        // to. Rows added before this point show up once the list is attached.
        this.recyclerView.setAdapter(this.adapter);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so a refresh requested while the fragment was in the background
        // takes effect when it returns.
        checkPendingRefresh();
    }

    private void checkPendingRefresh()
    {
        // A boolean in the default shared preferences, keyed by a string resource, asks for a
        // forced reload; a missing key reads as false. Removing the key after the reload means one
        // request causes exactly one reload.
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this.activityContext);
        boolean refresh = prefs.getBoolean(LocalizedStrings.resolve(this.activityContext, R.string.FilmsHoughtonBlueLasersRelatively), false);
        if (refresh)
        {
            this.reloadItems(true);
            prefs.edit().remove(LocalizedStrings.resolve(this.activityContext, R.string.FilmsHoughtonBlueLasersRelatively)).apply();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        UiUtils.setupActionBar(getActivity());
        // The title is set only when the activity is a MainActivity. Any exception from setting it
        // is printed and ignored.
        if (this.activityContext instanceof MainActivity)
        {
            try
            {
                ((MainActivity) this.activityContext).setTitle(LocalizedStrings.resolve(this.activityContext, R.string.app_name));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * downloads list for RecyclerView
     */
    public class DownloadsAdapter extends RecyclerView.Adapter
    {
        /**
         * This is the list the RecyclerView renders. replaceItems swaps in the queued list loaded
         * from the database, and every other method here changes it in place. Lookups by recordId
         * plus kind act on the first matching row.
         */
        private ArrayList<DownloadItem> items = new ArrayList<>();

        DownloadsAdapter()
        {
            super();
        }

        /**
         * Linear search for the first row with the same recordId and the same isVideo value.
         * Returns null when no such row is left, for example after another tap already removed it.
         */
        DownloadItem findItem(int recordId, boolean isVideo)
        {
            for (DownloadItem item : this.items)
            {
                if ((item.recordId == recordId) && (item.isVideo == isVideo))
                {
                    return item;
                }
            }
            return null;
        }

        /**
         * Builds the list with finished rows first, then queued rows, each group keeping the order
         * the database returned. For example, queued [Q1, Q2] and finished [F1, F2] give [F1, F2,
         * Q1, Q2]. The queued list object itself becomes the adapter's list and is modified in
         * place. When queuedItems is null, the current list is kept and the finished rows are
         * inserted at its front. This runs on the loader thread, so the list change and the redraw
         * are posted to the main looper, where the RecyclerView reads the list.
         */
        void replaceItems(ArrayList<DownloadItem> queuedItems, ArrayList<DownloadItem> finishedItems, boolean forceSync)
        {
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.post(() ->
            {
                if (queuedItems != null)
                {
                    this.items = queuedItems;
                }

                if (finishedItems != null)
                {
                    int index = 0;
                    for (DownloadItem item : finishedItems)
                    {
                        this.items.add(index, item);
                        index++;
                    }
                }
                DownloadsAdapter.this.notifyDataSetChanged();
            });
        }

        /**
         * Removes the first audio row with this recordId and notifies the removal at its position.
         * Returning right after remove stops the for-each iterator from advancing over the changed
         * list. When nothing matches, the list is left untouched.
         */
        void removeAudioById(int recordId)
        {
            int index = 0;
            for (DownloadItem item : this.items)
            {
                if ((item.recordId == recordId) && (!item.isVideo))
                {
                    this.items.remove(item);
                    this.notifyItemRemoved(index);
                    UiUtils.refreshAdapter(this);
                    return;
                }
                index++;
            }
        }

        /**
         * Matches the first row with this recordId that is a video row or has a non-null
         * videoPath, so an audio row carrying a video path can be removed here too. It uses the
         * same early return after removal as the audio version.
         */
        void removeVideoById(int recordId)
        {
            int index = 0;
            for (DownloadItem item : this.items)
            {
                if ((item.recordId == recordId) && ((item.videoPath != null) || (item.isVideo)))
                {
                    this.items.remove(item);
                    this.notifyItemRemoved(index);
                    UiUtils.refreshAdapter(this);
                    return;
                }
                index++;
            }
        }

        @Override
        public long getItemId(int position)
        {
            // The id is simply the position, so a row's id changes whenever rows are inserted or
            // removed above it.
            return position;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            this.bindItem((DownloadViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return this.createHolder(parent, viewType);
        }

        /**
         * Sets title, progress and subtitle first. A positive count then replaces the subtitle
         * with two resource strings, a space and the count; for example, count 3 ends in " 3". A
         * count of zero or less keeps the stored subtitle.
         */
        public void bindItem(DownloadViewHolder holder, int position)
        {
            DownloadItem item = this.items.get(position);

            holder.title.setText(item.title);
            holder.progressBar.setProgress(item.progress);
            holder.subtitle.setText(item.subtitle);

            if (item.count > 0)
            {
                holder.subtitle.setText(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.ComponentsSandbergRobinson) + LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.ExpressivePrecollegePedagoguesLanhamDesigned) + Constants.SPACE + item.count);
            }

            // Picks one of three states. Finished rows (progress 100 or more) hide the bar and the
            // action button. Unfinished rows with a completion show the bar and the action button.
            // Other unfinished rows show only the bar. Every branch sets the delete label and the
            // action visibility, because holders are reused for other rows.
            if (item.progress >= 100)
            {
                holder.progressBar.setVisibility(View.GONE);
                holder.deleteButton.setText(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.HigherElectromechanicalPianoatSamplerLevers) + Constants.SPACE + LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.SilentSensitiveMusique));
                holder.actionButton.setVisibility(View.GONE);
            }
            else
            {
                holder.progressBar.setVisibility(View.VISIBLE);
                if (item.hasCompletion)
                {
                    holder.deleteButton.setText(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.TendsMusikinstrumentenmuseumOsirisWithoutLists) + Constants.SPACE + LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.SilentSensitiveMusique));
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setText(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PeopleSimilarWindmillsUltimatelySurvey) + Constants.SPACE + LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.VibrationsLinksStoppingWritten));
                }
                else
                {
                    holder.deleteButton.setText(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.JstorRailWiktionaryConcerts) + Constants.SPACE + LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.ReversedFerdinandoPitman));
                    holder.actionButton.setVisibility(View.GONE);
                }
            }

            // The status text depends only on isVideo, whatever the progress or completion state.
            if (item.isVideo)
            {
                holder.statusText.setText(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.WentProtectedCalliope));
            }
            else
            {
                holder.statusText.setText(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.CristoforisWaysChopinsTelevisionWooden));
            }
        }

        /**
         * viewType is ignored; every row uses the same layout.
         */
        public DownloadViewHolder createHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.yearbendreleased, parent, false);
            return new DownloadViewHolder(view);
        }

        /**
         * Holds one row's views and handles clicks on the row, the delete button and the action
         * button, plus long-presses on the row. The single onClick tells them apart by comparing
         * the clicked view.
         */
        class DownloadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public final TextView title;
            final TextView subtitle;
            final ProgressBar progressBar;
            final Button deleteButton;
            final androidx.appcompat.widget.AppCompatButton actionButton;
            final TextView statusText;

            DownloadViewHolder(View view)
            {
                super(view);
                this.title = view.findViewById(R.id.romanticornatelybasswood);
                this.subtitle = view.findViewById(R.id.offcentereventuallytuneanimositylearn);
                this.progressBar = view.findViewById(R.id.droppedtimewardtransposing);
                // Each holder gets its own progress drawable built from Constants.progressStyle,
                // so bars in different rows do not share drawable state.
                this.progressBar.setProgressDrawable(UiUtils.createProgressDrawable(DownloadsFragment.this.activityContext, Constants.progressStyle));
                this.deleteButton = view.findViewById(R.id.carbonlymancatalogingsolid);
                this.actionButton = view.findViewById(R.id.outadditionevaproficient);
                this.statusText = view.findViewById(R.id.womenfazioliwikiquote);
                this.statusText.setTypeface(Constants.typeface);
                this.statusText.setTextSize(30f);

                deleteButton.setTypeface(Constants.typeface);
                actionButton.setTypeface(Constants.typeface);

                // The tints and text colors come from the fragment fields that onAttach set. The
                // action button also uses the delete text color.
                androidx.core.view.ViewCompat.setBackgroundTintList(deleteButton, ColorStateList.valueOf(deleteButtonColor));
                deleteButton.setTextColor(deleteTextColor);
                androidx.core.view.ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(normalButtonColor));
                actionButton.setTextColor(deleteTextColor);
                this.deleteButton.setOnClickListener(this);
                this.deleteButton.setClickable(true);
                this.actionButton.setOnClickListener(this);
                this.actionButton.setClickable(true);
                // A click on the whole row is the play path, and a long-press opens the share
                // menu.
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // The position is read at click time. getItem returns null for a position outside
                // the list, such as NO_POSITION (-1) while the layout changes, and the click is
                // then ignored.
                DownloadItem item = adapter.getItem(this.getLayoutPosition());
                if (item == null)
                {
                    return;
                }

                // Sends a copy of the item to WholenumberAmplifierVirginalLeslieLeather with int
                // extra 1 for audio or 2 for video; for video the copy is marked as video.
                // hasCompletion is then cleared on the shown row and the row is redrawn, so it
                // drops back to the bar-only state.
                if (view == this.actionButton)
                {
                    DownloadItem copy;
                    Intent dispatchIntent = new Intent(view.getContext(), WholenumberAmplifierVirginalLeslieLeather.class);
                    copy = new DownloadItem(item);
                    if (!item.isVideo)
                    {
                        dispatchIntent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.RavelStephaneHybrid), 1);
                    }
                    else
                    {
                        copy.isVideo = true;
                        dispatchIntent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.RavelStephaneHybrid), 2);
                    }

                    dispatchIntent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.NeedEllingtonsCastingIdentical), copy);
                    view.getContext().startService(dispatchIntent);

                    item.hasCompletion = false;
                    UiUtils.refreshItem(adapter, this.getLayoutPosition());
                    return;
                }

                if (view == this.deleteButton)
                {
                    // An unfinished row with no completion sends a copy to the same service with
                    // int extra 9 for audio or 10 for video. It returns without changing the list.
                    if ((item.progress < 100) && (!item.hasCompletion))
                    {
                        DownloadItem copy = new DownloadItem(item);
                        Intent cancelIntent = new Intent(DownloadsFragment.this.activityContext, WholenumberAmplifierVirginalLeslieLeather.class);
                        cancelIntent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.RavelStephaneHybrid), (!copy.isVideo) ? 9 : 10);
                        cancelIntent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.NeedEllingtonsCastingIdentical), copy);

                        DownloadsFragment.this.activityContext.startService(cancelIntent);
                        return;
                    }
                    else
                    {
                        // The row is looked up again by recordId and kind, so row is the first
                        // such row in the list, not necessarily the tapped object. If no such row
                        // is left, only a toast is shown.
                        final DownloadItem row = adapter.findItem(item.recordId, item.isVideo);
                        if (row == null)
                        {
                            Toast.makeText(DownloadsFragment.this.activityContext, LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PartyLargelyDisklaviers), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Kind and row are captured for the dialog listeners below, which run
                        // later and must not depend on the holder's current position.
                        final boolean isAudio = (!row.isVideo);
                        // Skips the dialog when the activity is finishing, so no dialog is shown
                        // for an activity that is going away.
                        if (
                                (DownloadsFragment.this.activityContext instanceof MainActivity)
                                        && ((MainActivity) DownloadsFragment.this.activityContext).isFinishing())
                        {
                            return;
                        }

                        // When either path is non-empty, the dialog shows that path and confirming
                        // deletes the media as well. Otherwise a list-only removal dialog follows
                        // further down.
                        if ((!org.apache.commons.lang3.StringUtils.isEmpty(row.audioPath)) || (!org.apache.commons.lang3.StringUtils.isEmpty(row.videoPath)))
                        {
                            // The main-thread part removes the entry from the player fragment,
                            // printing errors such as a failed MainActivity cast, and then from
                            // the adapter. Deleting files, database rows and media-store entries
                            // happens on a new thread.
                            android.content.DialogInterface.OnClickListener listener = (dialog, which) ->
                            {
                                File file = null;
                                androidx.documentfile.provider.DocumentFile docFile = null;
                                if (isAudio)
                                {
                                    // A path that starts with this string resource is parsed as a
                                    // Uri and passed to DocumentFile.fromSingleUri. Any other path
                                    // is handled as a plain file only.
                                    if (
                                            row.audioPath.startsWith(
                                                    LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PerfectMediathequeNovemberUprightsEventually)
                                            )
                                    )
                                    {
                                        docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(DownloadsFragment.this.activityContext, Uri.parse(row.audioPath));
                                    }
                                    // The File object is built even when docFile exists. The
                                    // worker deletes docFile when present and the plain file
                                    // otherwise, but deleteMediaFile always gets this file's
                                    // absolute path.
                                    file = new File(row.audioPath);

                                    try
                                    {
                                        ((MainActivity) DownloadsFragment.this.activityContext).getCurrentPlayerFragment().removeAudio(row.id);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (adapter != null)
                                    {
                                        adapter.removeAudioById(row.recordId);
                                    }
                                }
                                else
                                {
                                    if (
                                            row.videoPath.startsWith(
                                                    LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PerfectMediathequeNovemberUprightsEventually)
                                            )
                                    )
                                    {
                                        docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(DownloadsFragment.this.activityContext, Uri.parse(row.videoPath));
                                    }
                                    file = new File(row.videoPath);

                                    try
                                    {
                                        ((MainActivity) DownloadsFragment.this.activityContext).getCurrentPlayerFragment().removeVideo(row.id);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    if (adapter != null)
                                    {
                                        adapter.removeVideoById(row.recordId);
                                    }
                                }
                                UiUtils.refreshAdapter(adapter);

                                // Copies that are effectively final are needed because the
                                // anonymous Thread captures them, and docFile and file are
                                // assigned more than once above.
                                androidx.documentfile.provider.DocumentFile finalDocFile = docFile;
                                File finalFile = file;
                                new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (finalDocFile != null)
                                        {
                                            finalDocFile.delete();
                                        }
                                        else
                                        {
                                            finalFile.delete();
                                        }

                                        // The database row is deleted by row.id, in the audio or
                                        // video table according to the captured kind.
                                        if (isAudio)
                                        {
                                            DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).deleteAudio(row.id);
                                        }
                                        else
                                        {
                                            DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).deleteVideo(row.id);
                                        }

                                        DownloadsFragment.this.deleteMediaFile(DownloadsFragment.this.activityContext, finalFile.getAbsolutePath(), finalDocFile);
                                        // Uses the tapped item, not row, both for the completion
                                        // update and for the download URL chosen below.
                                        if (item.hasCompletion)
                                        {
                                            DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).updateItem(item);
                                        }
                                        try
                                        {
                                            // Builds a task for the same URL and target as the
                                            // download, finds its id in OkDownload's breakpoint
                                            // store (creating one if absent) and removes that
                                            // stored breakpoint info. Any failure, such as a null
                                            // URL, is printed and ignored.
                                            com.liulishuo.okdownload.DownloadTask task;

                                            if (finalDocFile != null)
                                            {
                                                task = new com.liulishuo.okdownload.DownloadTask.Builder((item.isVideo) ? item.videoUrl : item.audioUrl, finalDocFile.getUri()).build();
                                            }
                                            else
                                            {
                                                task = new com.liulishuo.okdownload.DownloadTask.Builder((item.isVideo) ? item.videoUrl : item.audioUrl, finalFile).build();
                                            }

                                            int taskId = com.liulishuo.okdownload.OkDownload.with().breakpointStore().findOrCreateId(task);
                                            com.liulishuo.okdownload.OkDownload.with().breakpointStore().remove(taskId);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            };

                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(DownloadsFragment.this.activityContext);
                            builder.setTitle(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PracticeChopinGraduates))
                                    .setMessage(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.GalpinModarttsOut) + Constants.NEWLINE + ((isAudio) ? row.audioPath : row.videoPath))
                                    .setNegativeButton(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.UsbMarketedInventoryAlongTraditionally), null)
                                    .setPositiveButton(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.SoundingAmplifiedEmersonCreating), listener);
                            androidx.appcompat.app.AlertDialog alert = builder.create();
                            alert.show();

                            return;
                        }

                        // With no path there is no file to delete. Confirming removes the row from
                        // the adapter when one exists, then deletes the database row on a
                        // background thread and updates the item when it had a completion.
                        android.content.DialogInterface.OnClickListener removeListener = (dialog, which) ->
                        {
                            if (adapter != null)
                            {
                                if (isAudio)
                                {
                                    adapter.removeAudioById(row.recordId);
                                }
                                else
                                {
                                    adapter.removeVideoById(row.recordId);
                                }
                                UiUtils.refreshAdapter(adapter);
                            }
                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    if (isAudio)
                                    {
                                        DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).deleteAudio(row.id);
                                    }
                                    else
                                    {
                                        DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).deleteVideo(row.id);
                                    }

                                    if (item.hasCompletion)
                                    {
                                        DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).updateItem(item);
                                    }
                                }
                            }.start();
                        };

                        // First ask, delete from list?
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(DownloadsFragment.this.activityContext);
                        // The message shows the row title instead of a path, because this dialog
                        // runs only when both paths are empty.
                        builder.setTitle(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PracticeChopinGraduates))
                                .setMessage(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.AmplifiesMovingOrganResonance) + Constants.NEWLINE + row.title)
                                .setNegativeButton(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.UsbMarketedInventoryAlongTraditionally), null)
                                .setPositiveButton(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.SoundingAmplifiedEmersonCreating), removeListener);
                        androidx.appcompat.app.AlertDialog alert = builder.create();
                        alert.show();

                        return;
                    }
                }
                else if (view == this.itemView)
                {
                    /*
                     * play the item
                     * */
                    if (item == null)
                    {
                        return;
                    }

                    // Only finished rows can be played, so taps on rows still downloading do
                    // nothing.
                    if (item.progress < 100)
                    {
                        return;
                    }

                    if (DownloadsFragment.this.activityContext == null)
                    {
                        return;
                    }

                    // A path starting with the prefix resource becomes a DocumentFile, and any
                    // other path becomes a File. Audio is chosen when audioPath is set and the row
                    // is not video; otherwise video is chosen when videoPath is set. With neither
                    // path, both stay null and isAudio stays true.
                    File playFile = null;
                    androidx.documentfile.provider.DocumentFile docFile = null;
                    boolean isAudio = true;

                    try
                    {
                        if ((item.audioPath != null) && (!item.isVideo))
                        {
                            if (
                                    item.audioPath.startsWith(
                                            LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PerfectMediathequeNovemberUprightsEventually)
                                    )
                            )
                            {
                                docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(DownloadsFragment.this.activityContext, Uri.parse(item.audioPath));
                            }
                            else
                            {
                                playFile = new File(item.audioPath);
                            }
                        }
                        else if (item.videoPath != null)
                        {
                            isAudio = false;
                            if (
                                    item.videoPath.startsWith(
                                            LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PerfectMediathequeNovemberUprightsEventually)
                                    )
                            )
                            {
                                docFile = androidx.documentfile.provider.DocumentFile.fromSingleUri(DownloadsFragment.this.activityContext, Uri.parse(item.videoPath));
                            }
                            else
                            {
                                playFile = new File(item.videoPath);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure resets to "nothing found" with the audio kind, so the
                        // missing-file dialog below follows.
                        e.printStackTrace();
                        playFile = null;
                        docFile = null;
                        isAudio = true;
                    }

                    // file doesn't exist
                    if (((playFile == null) || !playFile.exists()) && ((docFile == null) || !docFile.exists()))
                    {
                        // The dialog offers to remove the record. Its listener deletes the
                        // database row first, and only when deleteAudio or deleteVideo returns
                        // true does it remove the entry from the player fragment and the list. It
                        // is shown only for an Activity context that is not finishing.
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(DownloadsFragment.this.activityContext);

                        final boolean removeAudio = isAudio;
                        android.content.DialogInterface.OnClickListener removeListener = (dialog, which) ->
                        {
                            if (removeAudio)
                            {
                                if (DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).deleteAudio(item.id))
                                {
                                    ((MainActivity) DownloadsFragment.this.activityContext).getCurrentPlayerFragment().removeAudio(item.id);
                                    adapter.removeAudioById(item.recordId);
                                }
                            }
                            else if (DownloadsDatabase.getInstance(DownloadsFragment.this.activityContext).deleteVideo(item.id))
                            {
                                ((MainActivity) DownloadsFragment.this.activityContext).getCurrentPlayerFragment().removeVideo(item.id);
                                adapter.removeVideoById(item.recordId);
                            }
                        };

                        builder.setCancelable(true).setTitle(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.ChopinsMovesPedalierMuchMonochord))
                                .setMessage(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.JulyCenturyVirtually))
                                .setNegativeButton(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.UsbMarketedInventoryAlongTraditionally), null)
                                .setPositiveButton(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PracticeChopinGraduates), removeListener);
                        if (DownloadsFragment.this.activityContext instanceof Activity)
                        {
                            boolean isFinishing = ((Activity) DownloadsFragment.this.activityContext).isFinishing();
                            if (!isFinishing)
                            {
                                builder.show();
                            }
                        }
                        return;
                    }

                    // Constants.useBuiltInPlayer chooses between PlaybackService, through
                    // playItem, and an external app picked by the system.
                    if (Constants.useBuiltInPlayer)
                    {
                        DownloadsAdapter.this.playItem(item);
                    }
                    else
                    {
                        // creates an intent to pass to the system so that the system shows us apps that can
                        // play this file
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // or document URI. FLAG_ACTIVITY_NEW_TASK is set as well.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // On failure, the audio branch only shows a toast. The video branch shows
                        // a toast and then falls back to the built-in player through playItem.
                        if (isAudio)
                        {
                            try
                            {
                                if (docFile != null)
                                {
                                    intent.setDataAndType(docFile.getUri(), LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.FieldenAmplifiedYearChopins));
                                }
                                else
                                {
                                    intent.setDataAndType(
                                            UiUtils.getUriForFile(
                                                    DownloadsFragment.this.activityContext, playFile),
                                            LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.FieldenAmplifiedYearChopins)
                                    );
                                }
                                DownloadsFragment.this.activityContext.startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(DownloadsFragment.this.activityContext, LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.ClavichordtheAttemptsTranslatedAliquotIvory), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            try
                            {
                                if (docFile != null)
                                {
                                    intent.setDataAndType(docFile.getUri(), LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.FrequentlySpinetAugust));
                                }
                                else
                                {
                                    intent.setDataAndType(
                                            UiUtils.getUriForFile(
                                                    DownloadsFragment.this.activityContext,
                                                    playFile
                                            ),
                                            LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.FrequentlySpinetAugust)
                                    );
                                }
                                DownloadsFragment.this.activityContext.startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(DownloadsFragment.this.activityContext, LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.ContributedStrikeToo), Toast.LENGTH_SHORT).show();
                                DownloadsAdapter.this.playItem(item);
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick(View v)
            {
                // Returns false, leaving the press unconsumed, for a missing or unfinished row or
                // a finishing activity. Otherwise it returns true, even when the menu is not
                // shown.
                final DownloadItem item = adapter.getItem(this.getLayoutPosition());
                if (item == null)
                {
                    return false;
                }

                if (item.progress < 100)
                {
                    return false;
                }

                if (
                        (DownloadsFragment.this.activityContext instanceof MainActivity)
                                && ((MainActivity) DownloadsFragment.this.activityContext).isFinishing())
                {
                    return false;
                }

                // The single menu entry is the share action, which the listener handles as which
                // == 0.
                String[] menu = {
                        LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.CollectionOfferingTypesDamperAchieved)
                };

                android.content.DialogInterface.OnClickListener listener = (dialog, which) ->
                {
                    switch (which)
                    {
                        case 0:
                            // make a share intent
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            Uri contentUri = null;
                            // audioPath is checked first. The URI comes from UiUtils.getUriForFile
                            // and is replaced by the parsed path when that path starts with the
                            // prefix resource, so document paths are shared as stored. The MIME
                            // type comes from a string resource for each kind.
                            if (item.audioPath != null)
                            {
                                contentUri = UiUtils.getUriForFile(
                                        DownloadsFragment.this.activityContext,
                                        new File(item.audioPath)
                                );
                                if (item.audioPath.startsWith(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PerfectMediathequeNovemberUprightsEventually)))
                                {
                                    contentUri = Uri.parse(item.audioPath);
                                }
                                intent.setType(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.FieldenAmplifiedYearChopins));
                            }
                            else if (item.videoPath != null)
                            {
                                contentUri = UiUtils.getUriForFile(
                                        DownloadsFragment.this.activityContext,
                                        new File(item.videoPath)
                                );
                                if (item.videoPath.startsWith(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.PerfectMediathequeNovemberUprightsEventually)))
                                {
                                    contentUri = Uri.parse(item.videoPath);
                                }
                                intent.setType(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.FrequentlySpinetAugust));
                            }
                            else
                            {
                                // With no path at all, the list is force-reloaded from the
                                // database and a snackbar is shown. contentUri stays null, so the
                                // check below returns before any chooser opens.
                                DownloadsFragment.this.reloadItems(true);
                                UiUtils.showSnackbar(recyclerView,
                                        LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.WellknownSolidRecordsProblems),
                                        0,
                                        LocalizedStrings.resolve(DownloadsFragment.this.activityContext, android.R.string.ok),
                                        null
                                );
                            }

                            if (contentUri == null)
                            {
                                return;
                            }
                            // The stream extra and read-grant flag go on the inner ACTION_SEND
                            // intent that the chooser wraps.
                            intent.putExtra(android.content.Intent.EXTRA_STREAM, contentUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            DownloadsFragment.this.activityContext.startActivity(Intent.createChooser(
                                    intent, LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.ShownUnwoundPineMiddleclass)
                            ));

                            break;

                        case 1:
                            try
                            {
                                if (item.audioPath != null)
                                {
                                    item.audioPath.isEmpty();
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            break;
                        case 2:
                            new MediaScanner(
                                    DownloadsFragment.this.activityContext,
                                    new File(UiUtils.getDownloadPath(DownloadsFragment.this.getContext()))
                            );
                            break;
                        case 3:
                            UiUtils.refreshAdapter(adapter);
                            break;
                    }
                };

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(DownloadsFragment.this.activityContext);
                builder.setTitle(item.title)
                        .setItems(menu, listener);
                androidx.appcompat.app.AlertDialog alert = builder.create();
                // The menu is shown only when the context is an Activity that is not finishing.
                if (DownloadsFragment.this.activityContext instanceof Activity)
                {
                    boolean isFinishing = ((Activity) DownloadsFragment.this.activityContext).isFinishing();
                    if (!isFinishing)
                    {
                        alert.show();
                    }
                }

                return true;
            }
        }


        /**
         * An index out of range, negative or too large, is printed and turned into null. Callers
         * treat null as a stale click.
         */
        DownloadItem getItem(int position)
        {
            try
            {
                return this.items.get(position);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * If an unfinished audio row with the same recordId exists, only its subtitle is reset and
         * the row redrawn. Otherwise a copy of the item, with its video fields cleared and
         * progress 0, is inserted at the top and the list scrolls there. Finished rows with that
         * recordId do not count as a match.
         */
        void addAudioItem(DownloadItem item, Context context)
        {
            try
            {
                // only unfinished items are counted for the position
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if (row.progress < 100)
                    {
                        if ((row.recordId == item.recordId) && (!row.isVideo))
                        {
                            row.subtitle = LocalizedStrings.resolve(context, R.string.RibsTrendsMainstreamMainstreamJazzfunk);
                            this.notifyItemChanged(index);
                            this.notifyDataSetChanged();
                            return;
                        }
                        index++;
                    }
                }

                // Reassigning item to a new object makes the resets below apply to the new row,
                // not to the caller's object.
                item = new DownloadItem(item);

                item.videoPath = null;
                item.isVideo = false;

                item.subtitle = LocalizedStrings.resolve(context, R.string.RibsTrendsMainstreamMainstreamJazzfunk);
                item.progress = 0;

                this.items.add(0, item);
                this.notifyItemInserted(0);
                this.notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null)
                {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Mirror of addAudioItem for video: it matches unfinished video rows by recordId, and a
         * new row has its audio path cleared.
         */
        void addVideoItem(DownloadItem item, Context context)
        {
            try
            {
                // only unfinished items are counted for the position
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if (row.progress < 100)
                    {
                        if ((row.recordId == item.recordId) && (row.isVideo))
                        {
                            row.subtitle = LocalizedStrings.resolve(context, R.string.RibsTrendsMainstreamMainstreamJazzfunk);
                            this.notifyItemChanged(index);
                            this.notifyDataSetChanged();
                            return;
                        }
                        index++;
                    }
                }

                item = new DownloadItem(item);

                item.isVideo = true;
                item.audioPath = null;

                item.subtitle = LocalizedStrings.resolve(context, R.string.RibsTrendsMainstreamMainstreamJazzfunk);
                item.progress = 0;

                this.items.add(0, item);
                this.notifyItemInserted(0);
                this.notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null)
                {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        void updateAudioProgress(String trackTitle, String trackId, int recordId, int state, String duration, Context context)
        {
            try
            {
                // The stopwatch is restarted for every update and stopped only when an existing
                // row takes the update.
                DownloadsFragment.this.progressTracker.reset();
                DownloadsFragment.this.progressTracker.start();

                // index reaches items.size() when no audio row has this recordId. For example,
                // with 3 rows and no match, index is 3, the update branch is skipped and a new row
                // is built from the arguments.
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == recordId) && (!row.isVideo))
                    {
                        break;
                    }
                    index++;
                }
                if (index < this.items.size())
                {
                    // progress takes the raw state value, and the subtitle is a resource string, a
                    // space and the duration. Only this row is redrawn, which keeps frequent
                    // updates cheap.
                    this.items.get(index).progress = state;
                    this.items.get(index).subtitle = LocalizedStrings.resolve(context, R.string.PolishingExceptComputing) + Constants.SPACE + duration;

                    this.notifyItemChanged(index);
                    DownloadsFragment.this.progressTracker.stop();
                    return;
                }

                DownloadItem item = new DownloadItem(trackId);
                item.title = trackTitle;
                item.recordId = recordId;
                item.isVideo = false;
                item.progress = state;
                item.subtitle = LocalizedStrings.resolve(context, R.string.PolishingExceptComputing) + Constants.SPACE + duration;

                // A progress event for an unknown download still gets a visible row, inserted at
                // the top with the title and id from the arguments.
                this.items.add(0, item);
                this.notifyItemInserted(0);
                this.notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null)
                {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Same as updateAudioProgress, but for video rows and without the stopwatch.
         */
        void updateVideoProgress(String trackTitle, String trackId, int recordId, int state, String duration, Context context)
        {
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == recordId) && (row.isVideo))
                    {
                        break;
                    }
                    index++;
                }

                if (index < this.items.size())
                {
                    this.items.get(index).progress = state;
                    this.items.get(index).subtitle = LocalizedStrings.resolve(context, R.string.PolishingExceptComputing) + Constants.SPACE + duration;

                    this.notifyItemChanged(index);
                    return;
                }

                DownloadItem item = new DownloadItem(trackId);
                item.title = trackTitle;
                item.recordId = recordId;
                item.isVideo = true;
                item.progress = state;
                item.subtitle = LocalizedStrings.resolve(context, R.string.PolishingExceptComputing) + Constants.SPACE + duration;

                this.items.add(0, item);
                this.notifyItemInserted(0);
                this.notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null)
                {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /*
         * list item methods
         * */
        void removeAudioItem(DownloadItem item)
        {
            // Removes the first audio row with the item's recordId. When there is none, index
            // equals the size and nothing happens. Exceptions are printed and swallowed.
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (!row.isVideo))
                    {
                        break;
                    }
                    index++;
                }
                if (index < this.items.size())
                {
                    this.items.remove(this.items.get(index));
                    this.notifyItemRemoved(index);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        void removeVideoItem(DownloadItem item)
        {
            // Video mirror of removeAudioItem. It matches only rows with isVideo set, unlike
            // removeVideoById.
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (row.isVideo))
                    {
                        break;
                    }
                    index++;
                }
                if (index < this.items.size())
                {
                    this.items.remove(this.items.get(index));
                    this.notifyItemRemoved(index);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /*
         * list item methods
         * */
        void addAudioCompletion(DownloadItem item)
        {
            // An existing audio row gets hasCompletion, subtitle and audioPath from the item, and
            // its progress is left unchanged. Without a match, a new row carrying the item's
            // progress is inserted at the top with hasCompletion set, so bind shows the action
            // button while progress is below 100.
            try
            {
                boolean found = false;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (!row.isVideo))
                    {
                        found = true;
                        row.hasCompletion = true;
                        row.subtitle = item.subtitle;
                        row.audioPath = item.audioPath;

                        break;
                    }
                }

                if (found)
                {
                    this.notifyDataSetChanged();
                    return;
                }
                DownloadItem newItem = new DownloadItem(item.id);

                newItem.title = item.title;
                newItem.recordId = item.recordId;
                newItem.isVideo = false;
                newItem.progress = item.progress;
                newItem.subtitle = item.subtitle;
                newItem.audioPath = item.audioPath;
                newItem.hasCompletion = true;
                this.items.add(0, newItem);
                this.notifyItemInserted(0);
                this.notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null)
                {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        void addVideoCompletion(DownloadItem item)
        {
            // Video mirror of addAudioCompletion: it copies videoPath instead of audioPath and
            // marks new rows as video.
            try
            {
                boolean found = false;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (row.isVideo))
                    {
                        found = true;
                        row.hasCompletion = true;
                        row.subtitle = item.subtitle;
                        row.videoPath = item.videoPath;

                        break;
                    }
                }

                if (found)
                {
                    this.notifyDataSetChanged();
                    return;
                }
                DownloadItem newItem = new DownloadItem(item.id);

                newItem.title = item.title;
                newItem.recordId = item.recordId;
                newItem.isVideo = true;
                newItem.progress = item.progress;
                newItem.subtitle = item.subtitle;
                newItem.videoPath = item.videoPath;
                newItem.hasCompletion = true;
                this.items.add(0, newItem);
                this.notifyItemInserted(0);
                this.notifyDataSetChanged();
                if (DownloadsFragment.this.recyclerView != null)
                {
                    DownloadsFragment.this.recyclerView.scrollToPosition(0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        void updateAudioStatus(DownloadItem item, Context context)
        {
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (!row.isVideo))
                    {
                        break;
                    }
                    index++;
                }
                if (index < this.items.size())
                {
                    // With no extraInfo the subtitle is the resource string alone. Otherwise it is
                    // that string, a space, extraInfo, a space and a second resource string.
                    // hasCompletion is cleared so bind shows the bar-only state.
                    this.items.get(index).subtitle = LocalizedStrings.resolve(context, R.string.PolishingExceptComputing) +
                            ((item.extraInfo == null || item.extraInfo.isEmpty()) ? Constants.EMPTY : (Constants.SPACE + item.extraInfo + Constants.SPACE + LocalizedStrings.resolve(context, R.string.EvenOverallCreatingJoelMultigigabyte)));
                    this.items.get(index).hasCompletion = false;
                    this.items.get(index).audioPath = item.audioPath;

                    this.notifyItemChanged(index);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        void updateVideoStatus(DownloadItem item, Context context)
        {
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (row.isVideo))
                    {
                        break;
                    }
                    index++;
                }

                if (index < this.items.size())
                {
                    // Same subtitle rule as the audio version. Here videoPath is copied and video
                    // rows are matched.
                    this.items.get(index).subtitle = LocalizedStrings.resolve(context, R.string.PolishingExceptComputing) +
                            ((item.extraInfo == null || item.extraInfo.isEmpty()) ? Constants.EMPTY : (Constants.SPACE + item.extraInfo + Constants.SPACE + LocalizedStrings.resolve(context, R.string.EvenOverallCreatingJoelMultigigabyte)));
                    this.items.get(index).hasCompletion = false;
                    this.items.get(index).videoPath = item.videoPath;

                    this.notifyItemChanged(index);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        int finishAudioDownload(DownloadItem item, Context context)
        {
            // done counts the rows before the match whose progress or progressAlt is 100. The loop
            // stops at the match, so later rows are not counted. For example, rows [100, 40, alt
            // 100, match, 100] give 2. With no match, every row is checked.
            int done = 0;
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (!row.isVideo))
                    {
                        // The matching row becomes finished (progress 100) and takes the final
                        // path and URL from the item.
                        row.audioDone = true;
                        row.progress = 100;
                        row.audioPath = item.audioPath;
                        row.audioUrl = item.audioUrl;
                        row.subtitle = LocalizedStrings.resolve(context, R.string.TransmittedRebuiltThinPhilip);

                        this.notifyItemChanged(index);

                        break;
                    }
                    if (
                            (row.progress == 100) ||
                                    (row.progressAlt == 100))
                    {
                        done++;
                    }
                    index++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return done;
        }

        int finishVideoDownload(DownloadItem item, Context context)
        {
            // Same counting rule as finishAudioDownload, applied while searching for the video
            // row.
            int done = 0;
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (row.isVideo))
                    {
                        row.videoDone = true;
                        row.progress = 100;
                        row.videoPath = item.videoPath;
                        row.videoUrl = item.videoUrl;
                        row.subtitle = LocalizedStrings.resolve(context, R.string.TransmittedRebuiltThinPhilip);

                        this.notifyItemChanged(index);

                        break;
                    }
                    if (
                            (row.progress == 100) ||
                                    (row.progressAlt == 100))
                    {
                        done++;
                    }
                    index++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return done;
        }

        void updateItemCount(DownloadItem item)
        {
            // A count of zero or less is ignored, which matches bind showing the count only when
            // it is positive. Only audio rows are updated.
            if (item.count <= 0)
            {
                return;
            }
            try
            {
                int index = 0;
                for (DownloadItem row : this.items)
                {
                    if ((row.recordId == item.recordId) && (!row.isVideo))
                    {
                        row.count = item.count;

                        this.notifyItemChanged(index);

                        break;
                    }
                    index++;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /*
         * play file
         * */
        private void playItem(DownloadItem item)
        {
            // Sets the static PlaybackService fields before starting the service, so the service
            // finds the playlist and index already in place.
            PlaybackService.resolveStreams = false;
            PlaybackService.playlist = new ArrayList<>();
            // The branch depends only on audioPath being non-null, not on isVideo.
            if (item.audioPath != null)
            {
                DownloadItem copy = null;
                // count starts at -1, so the first included row gets index 0. For example, rows
                // [done audio, downloading, done audio target] give count 0, then skip, then 1, so
                // newIndex is 1.
                int count = -1, newIndex = -1;
                for (DownloadItem o : this.items)
                {
                    // get rid of files being downloaded
                    if ((o.progress < 100) || (o.audioPath == null))
                    {
                        continue;
                    }

                    // count number of files, dont count files being downloaded
                    // append items to another list
                    count++;
                    // The match is by recordId only. If several included rows share it, the last
                    // one sets the index and the title.
                    if (o.recordId == item.recordId)
                    {
                        if (MainActivity.titleView != null)
                        {
                            MainActivity.titleView.setText(o.title);
                        }
                        newIndex = count;
                    }
                    copy = new DownloadItem(o.id);

                    copy.title = o.title;
                    copy.audioPath = o.audioPath;
                    PlaybackService.playlist.add(copy);
                }

                // newIndex stays -1 when no included row has the item's recordId. It is stored
                // statically and also sent as an extra.
                PlaybackService.playlistIndex = newIndex;
                Intent intent = new Intent(DownloadsFragment.this.activityContext, PlaybackService.class);
                intent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.RavelStephaneHybrid), PlaybackService.PLAY_AUDIO);
                intent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.BandsShowingBending), newIndex);
                DownloadsFragment.this.activityContext.startService(intent);
            }
            else
            {
                // A video plays alone: a one-entry playlist at index 0.
                DownloadItem copy = new DownloadItem(item.id);

                copy.title = item.title;
                copy.videoPath = item.videoPath;

                PlaybackService.resolveStreams = false;
                PlaybackService.playlist = new ArrayList<>();
                PlaybackService.playlist.add(copy);

                PlaybackService.playlistIndex = 0;
                if (MainActivity.titleView != null)
                {
                    MainActivity.titleView.setText(copy.title);
                }
                Intent intent = new Intent(DownloadsFragment.this.activityContext, PlaybackService.class);
                intent.putExtra(LocalizedStrings.resolve(DownloadsFragment.this.activityContext, R.string.RavelStephaneHybrid), PlaybackService.PLAY_VIDEO);
                DownloadsFragment.this.activityContext.startService(intent);
            }
        }

    } // DownloadsAdapter


    /*
     * inner class methods
     * */
    int finishVideoDownload(DownloadItem item, Context context)
    {
        // Returns 0, meaning no finished rows were counted, when no adapter exists yet.
        if (this.adapter == null)
        {
            return 0;
        }
        return this.adapter.finishVideoDownload(item, context);
    }

    int finishAudioDownload(DownloadItem item, Context context)
    {
        if (this.adapter == null)
        {
            return 0;
        }
        return this.adapter.finishAudioDownload(item, context);
    }

    void updateVideoStatus(DownloadItem item, Context context)
    {
        // These delegates drop status, removal and completion events while there is no adapter.
        // The database remains the source when the list is later loaded.
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.updateVideoStatus(item, context);
    }

    void updateAudioStatus(DownloadItem item, Context context)
    {
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.updateAudioStatus(item, context);
    }

    void removeVideoItem(DownloadItem item)
    {
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.removeVideoItem(item);
    }


    void removeAudioItem(DownloadItem item)
    {
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.removeAudioItem(item);
    }

    void addVideoCompletion(DownloadItem item)
    {
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.addVideoCompletion(item);
    }

    void addAudioCompletion(DownloadItem item)
    {
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.addAudioCompletion(item);
    }

    /*
     * video item methods
     * */
    void updateVideoProgress(String trackTitle, String trackId, int recordId, int state, String duration, Context context)
    {
        // Progress events are ignored until reloadItems has created the adapter.
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.updateVideoProgress(trackTitle, trackId, recordId, state, duration, context);
    }

    /*
     * audio item methods
     * */
    void updateAudioProgress(String trackTitle, String trackId, int recordId, int state, String duration, Context context)
    {
        if (this.adapter == null)
        {
            return;
        }

        this.adapter.updateAudioProgress(trackTitle, trackId, recordId, state, duration, context);
    }

    void addVideoItem(DownloadItem item, Context context)
    {
        // reloadItems always assigns an adapter when the field is null, so the call below has one
        // to use.
        if (this.adapter == null)
        {
            this.reloadItems(false);
        }
        this.adapter.addVideoItem(item, context);
    }

    void addAudioItem(DownloadItem item, Context context)
    {
        if (this.adapter == null)
        {
            this.reloadItems(false);
        }
        this.adapter.addAudioItem(item, context);
    }

    void updateItemCount(DownloadItem item)
    {
        // The count update is skipped when there is no adapter.
        if (this.adapter != null)
        {
            this.adapter.updateItemCount(item);
        }
    }

    private void reloadItems(boolean forceSync)
    {
        // Creates the adapter at most once. The list object may later be replaced by replaceItems,
        // but the adapter is not.
        if (this.adapter == null)
        {
            this.adapter = new DownloadsAdapter();
        }

        // Loads only when the list is empty or a reload is forced, so a populated list is kept
        // across resumes and view recreation.
        if ((this.adapter.getItemCount() == 0) || forceSync)
        {
            new Thread(()->this.loadItems(forceSync)).start();
        }
    }

    private void loadItems(boolean forceSync)
    {
        // Runs on the worker thread, so both database reads happen there. replaceItems then posts
        // the merged list to the main looper.
        adapter.replaceItems(this.getQueuedItems(), this.getFinishedItems(), forceSync);
    }

    private void deleteMediaFile(Context context, String path, androidx.documentfile.provider.DocumentFile docFile)
    {
        try
        {
            Uri uri = null;
            if (docFile != null)
            {
                // A document file is removed through its own URI. A plain path uses MediaStore's
                // audio content URI for that path.
                uri = docFile.getUri();
            }
            else
            {
                uri = MediaStore.Audio.Media.getContentUriForPath(path);
            }
            // The selection is the DATA column followed by two resource strings, with the path as
            // its only argument. The returned count is the number of rows removed.
            int count = context.getContentResolver().delete(uri,
                    MediaStore.MediaColumns.DATA + LocalizedStrings.resolve(context, R.string.DigestAcousticalUnderOrtmann) + LocalizedStrings.resolve(context, R.string.IncorporatedBandCreationShowsAllen),
                    new String[]{path}
            );

            // When no row was removed, MediaScanner runs on the document's resolved path, or on
            // the plain path if that lookup throws, or directly on the path for a plain file.
            // Every exception is printed and ignored.
            if (count < 1)
            {
                if (docFile != null)
                {
                    try
                    {
                        new MediaScanner(
                                context,
                                new File(UriPaths.getPath(this.activityContext, uri))
                        );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        new MediaScanner(context, new File(path));
                    }
                }
                else
                {
                    new MediaScanner(context, new File(path));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
