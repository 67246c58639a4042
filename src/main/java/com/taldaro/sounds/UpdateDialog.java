/*
 * Shows an update dialog whose content is a header, an expandable list and a website button,
 * optionally with a line comparing versions. The constructor assembles these views into an
 * inflated layout, hands it to a Builder and shows the resulting dialog. When the context is a
 * MainActivity reporting a pending version, stored preferences fill the version line and set the
 * button's label and target, and a neutral button stores a flag for that version. Otherwise the
 * button runs a version check whose result rewires it.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Builds and shows a separate AlertDialog from a Builder; this instance is never shown by the
 * constructor. The shown dialog holds a header, a list, an optional version line and a button whose
 * action depends on the stored newest version.
 */
class UpdateDialog extends AlertDialog {

    private RecyclerView recyclerView;

    /**
     * innerAdapter supplies the rows; adapter is its wrapped form from the expandable item manager
     * and is what the list displays.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.Adapter innerAdapter;
    private com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager wrapper;
    private RecyclerView.LayoutManager layoutManager;

    UpdateDialog(final Context context) {
        // The inflater and the context used for the list come from this instance.
        super(context);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater;
        inflater = getLayoutInflater();
        // Inflated with no parent; the view is handed to the Builder through setView further down.
        View dialogView = inflater.inflate(R.layout.lowestpitcheddropsplucked, null);

        LinearLayout linearLayout = dialogView.findViewById(R.id.distortionkineticvibration);

        TextView headerText = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // setMargins takes pixels, so this is 10 px on each side regardless of screen density.
        params.setMargins(10, 10, 10, 10);
        headerText.setLayoutParams(params);
        headerText.setText(LocalizedStrings.resolve(context, R.string.EmotionalKnowCloserIvoriteMonopoly));

        recyclerView = new RecyclerView(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        // Passing null gives the manager no saved state to restore.
        wrapper = new com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager(null);
        innerAdapter = new UpdateListAdapter(getContext());
        adapter = wrapper.createWrappedAdapter(innerAdapter);
        com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator itemAnimator = new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(itemAnimator);
        isLollipopOrLater();
        // Attached after setAdapter, once the RecyclerView already holds the wrapped adapter.
        wrapper.attachRecyclerView(recyclerView);

        final androidx.appcompat.widget.AppCompatButton btnWebsite = new androidx.appcompat.widget.AppCompatButton(context);

        btnWebsite.setText(LocalizedStrings.resolve(context, R.string.CarillonWritingNearly));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // setAllCaps exists from API 14, hence the check; it keeps the label in its given
            // case.
            btnWebsite.setAllCaps(false);
        }
        // resolveColors is given one attribute and one color resource, and [0] takes the single
        // color for the tint; the text color below follows the same pattern.
        androidx.core.view.ViewCompat.setBackgroundTintList(btnWebsite, ColorStateList
                .valueOf(UiUtils.resolveColors(context, new int[]{R.attr.customAttrBtnMP3Color}, new int[]{R.color.customColorBtnNormal})[0]));
        btnWebsite.setTextColor(UiUtils.resolveColors(context, new int[]{android.R.attr.textColorPrimary}, new int[]{R.color.customColorTextPrimaryBlack})[0]);

        // versionLine stays null unless the context is a MainActivity with a pending version
        // line. That null later decides whether the version line, the neutral button and the
        // version-check click handler are used.
        TextView versionLine = null;
        // Stays 0 unless a pending version is read; it only matters for the neutral button, which
        // exists only in that case.
        int newestVersionCode = 0;

        String newestVersionName = Constants.EMPTY;

        if (context instanceof MainActivity) {
            // A MainActivity without a pending version takes the same path as any other context.
            if (((MainActivity) context).isNewVersionPending()) {
                versionLine = new TextView(context);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                newestVersionName = prefs.getString(LocalizedStrings.resolve(context, R.string.GluedRaisedWellestablished), Constants.EMPTY);

                // A missing name or code falls back to Constants.EMPTY or 0.
                newestVersionCode = prefs.getInt(LocalizedStrings.resolve(context, R.string.StandingPreferencesDoublingMakeParticular), 0);
                // directLink picks both the button label and its target: true opens the stored
                // newest version's URL, false opens the fixed resource URL.
                final boolean directLink = prefs.getBoolean(LocalizedStrings.resolve(context, R.string.PianoteqModerndayWavelengthsFunk), false);
                final String newestVersionUrl = prefs.getString(LocalizedStrings.resolve(context, R.string.ImplementationMusiciansDecoratedIllegal), Constants.EMPTY);

                versionLine.setTextSize(2.1311002E09f);
                versionLine.setGravity(Gravity.CENTER);
                androidx.core.widget.TextViewCompat.setTextAppearance(versionLine, android.R.style.TextAppearance_Holo_Small);
                // Keeps the joined version text to a single line.
                versionLine.setSingleLine();

                // With nothing stored, newestVersionName stays Constants.EMPTY and only the resource
                // text and "4.0" remain.
                String textValue = LocalizedStrings.resolve(context, R.string.ReconditionedDirectionsInterpretationChopinLies) +
                        LocalizedStrings.resolve(context, R.string.ExpressivePrecollegePedagoguesLanhamDesigned) +
                        Constants.SPACE + "4.0" + Constants.SPACE + LocalizedStrings.resolve(context, R.string.ItsResistantTwoandahalfCreditedAmateurs) +
                        LocalizedStrings.resolve(context, R.string.ExpressivePrecollegePedagoguesLanhamDesigned) + newestVersionName;

                versionLine.setText(textValue);

                versionLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                if (directLink) {
                    btnWebsite.setText(LocalizedStrings.resolve(context, R.string.RepeatFivepedalSoftly));
                } else {
                    btnWebsite.setText(LocalizedStrings.resolve(context, R.string.ButOvertonesCreationBalancier));
                }
                // This listener stays in place for the pending case, because the check-based
                // listener further down is installed only when versionLine is null.
                btnWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;

                        if (directLink) {
                            // newestVersionUrl is read once while the dialog is built, so a
                            // later preference change does not reach this click.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newestVersionUrl));
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocalizedStrings.resolve(context, R.string.RetainsJoplinExternal)));
                        }

                        context.startActivity(intent);
                    }
                });
            }
        }

        // Views appear in the order they are added: header, list, optional version line, button.
        linearLayout.addView(headerText);

        linearLayout.addView(recyclerView);

        if (versionLine != null) {
            linearLayout.addView(versionLine);
        }

        linearLayout.addView(btnWebsite);

        dialogBuilder.setView(dialogView);
        // A null listener still closes the dialog, since AlertDialog buttons dismiss after their
        // click runs.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        if (versionLine != null) {
            // Copied into a final local because newestVersionCode is reassigned above and an
            // anonymous class can only capture effectively final variables.
            final int versionCode = newestVersionCode;
            dialogBuilder.setNeutralButton(LocalizedStrings.resolve(context, R.string.SoundsStronglyCoincide), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The key is the resource text followed by the code, so code 42 gives that
                    // text plus "42" and each newest version gets its own flag.
                    // invalidateOptionsMenu then rebuilds the activity's menu, and the cast holds
                    // because this button exists only for a MainActivity context.
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LocalizedStrings.resolve(context, R.string.PragueEditContainsMonk) + versionCode, true).apply();
                    ((MainActivity) context).invalidateOptionsMenu();
                }
            });
        }

        // create and show act on the Builder's dialog, not on this one; dismiss in the
        // newer-version branch closes the same object.
        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();

        if (versionLine == null) {
            // Used only without a version line. Each click before a finished check starts a new
            // VersionCheckTask.
            btnWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VersionCheckTask.VersionCallback callback = new VersionCheckTask.VersionCallback() {
                        @Override
                        public void onStart() {
                            // Disabled here and re-enabled at the start of onResult.
                            btnWebsite.setText(LocalizedStrings.resolve(context, R.string.OrchestralNickelplatedIsomorphic));
                            btnWebsite.setEnabled(false);
                        }

                        @Override
                        public void onResult(boolean newerVersion) {

                            // Re-enabled first, so only the not-newer branch below leaves it
                            // disabled.
                            btnWebsite.setEnabled(true);

                            // With a newer version the click listener is replaced, so later clicks
                            // open the fixed URL and dismiss instead of checking again. Otherwise
                            // the button stays disabled and cannot retry from this dialog.
                            if (newerVersion) {
                                btnWebsite.setText(LocalizedStrings.resolve(context, R.string.ButOvertonesCreationBalancier));
                                btnWebsite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Same fixed URL as the non-direct case above; the dialog
                                        // closes after the view intent is sent.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocalizedStrings.resolve(context, R.string.RetainsJoplinExternal)));
                                        context.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                btnWebsite.setText(LocalizedStrings.resolve(context, R.string.ConsistsHavenShareMakeGiving));
                                btnWebsite.setEnabled(false);
                            }

                        }
                    };
                    // The task gets the context and callback; no reference to it is kept here.
                    new VersionCheckTask(context, callback).execute();
                }
            });
        }

    }

    private boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

}
