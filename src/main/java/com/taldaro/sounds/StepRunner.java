/*
 * Drives one DownloadItem through the StreamUrlResolver strategies. The constructor loads the step
 * order and skip list from SourceRegistry and AppSupport. run walks that order, and each step
 * broadcasts the item before and after its attempt and stamps timing and the used step on it.
 * runAlt, retry and retryWithFlags are separate later tries whose positions are kept apart from
 * run's, and recordResult and recordAttempt feed the outcome into PlaybackStats.
 */
package com.taldaro.sounds;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONException;

/**
 * Tries stream resolvers for one DownloadItem in a configured order and broadcasts progress. The
 * alt steps and the plain retry loops serve as further fallbacks. run resumes after the last step
 * it tried unless told to reset.
 */
class StepRunner {
    private final Context context;
    private final boolean logEnabled;
    private final DownloadItem resultItem;

    /**
     * Position in stepOrder of the last step run tried, not a step id; -1 means none yet, and it
     * survives across calls so run can resume.
     */
    private int stepIndex = -1;
    /**
     * Index into altSteps of the last alt step tried; its start is set once by runAlt's first
     * call.
     */
    private int altStepIndex = -1;
    private long startTime = -1;
    /**
     * Milliseconds the most recent performed step took; recordResult turns it into whole seconds.
     */
    private long elapsedMillis = -1;
    private boolean started = false;
    private boolean altStarted = false;
    private boolean altInitialized = false;

    /**
     * Step ids in the order run tries them; each id indexes steps.
     */
    private final int[] stepOrder;
    /**
     * Step ids that run passes over without calling them.
     */
    private final ArrayList<Integer> skipList;

    /**
     * Both methods default to false, so each step overrides only the one it serves: entries of
     * steps answer perform, entries of altSteps answer performAlt.
     */
    interface Step extends Serializable {
        default boolean perform(androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager, Context context) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
            return false;
        }

        default boolean performAlt(androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager, Context context, boolean invidious, boolean allowPiped) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
            return false;
        }
    }

    /**
     * A step's array position is its id: stepOrder and skipList hold these ids, and each step
     * passes its own position to markStart and markDone, so reordering the array means renumbering
     * those calls.
     */
    private final Step[] steps = {
            new Step() {
                @Override
                public boolean perform(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, Context ctx) throws BadPaddingException, InvalidKeyException, IllegalBlockSizeException, JSONException, InvalidAlgorithmParameterException, IOException, InterruptedException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
                    sendIntent(broadcastManager);
                    markStart(0);
                    // The first broadcast carries the item before the step runs and the second
                    // carries it after markDone has updated it.
                    boolean result = StreamUrlResolver.resolveViaSignatureService(ctx, item);
                    markDone(result, 0);
                    sendIntent(broadcastManager);
                    return result;
                }
            },
            new Step() {
                @Override
                public boolean perform(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, Context ctx) throws InterruptedException, IOException, JSONException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
                    sendIntent(broadcastManager);
                    markStart(1);
                    boolean result = StreamUrlResolver.resolveViaPolling(ctx, item);
                    markDone(result, 1);
                    sendIntent(broadcastManager);
                    return result;
                }
            },
            new Step() {
                @Override
                public boolean perform(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, Context ctx) throws JSONException, InterruptedException, IOException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
                    sendIntent(broadcastManager);
                    markStart(2);
                    boolean result = StreamUrlResolver.resolveWithAltToken(ctx, item);
                    markDone(result, 2);
                    sendIntent(broadcastManager);
                    return result;
                }
            },
            new Step() {
                @Override
                public boolean perform(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, Context ctx) throws InterruptedException, IOException, JSONException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
                    sendIntent(broadcastManager);
                    markStart(3);
                    boolean result = StreamUrlResolver.resolveViaSplitResponse(ctx, item);
                    markDone(result, 3);
                    sendIntent(broadcastManager);
                    return result;
                }
            },
            new Step() {
                @Override
                public boolean perform(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, Context ctx) throws InterruptedException, IOException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
                    sendIntent(broadcastManager);
                    markStart(4);
                    // false here distinguishes this call from retry, which calls the same resolver
                    // with true.
                    boolean result = StreamUrlResolver.resolveAudioStream(ctx, item, false);
                    markDone(result, 4);
                    sendIntent(broadcastManager);
                    return result;
                }
            }
    };

    /**
     * Each alt step returns its resolver's answer directly, without broadcasts or timing.
     */
    private final Step[] altSteps = {
            new Step() {
                @Override
                public boolean performAlt(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, Context ctx, boolean invidious, boolean allowPiped) throws JSONException, InterruptedException, IOException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
                    return StreamUrlResolver.resolveByPageScrape(ctx, item);
                }
            },
            new Step() {
                @Override
                public boolean performAlt(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, Context ctx, boolean invidious, boolean allowPiped) throws InterruptedException, org.schabi.newpipe.extractor.exceptions.ExtractionException, JSONException, IOException {
                    // The only alt step that uses the invidious and allowPiped flags.
                    return StreamUrlResolver.resolveBestStream(ctx, item, invidious, allowPiped);
                }
            }
    };

    private final DownloadItem item;

    StepRunner(DownloadItem item, Context ctx, boolean logEnabled) {
        this.item = item;
        this.context = ctx;
        this.logEnabled = logEnabled;
        // Looks up the stored record for this item; the second argument is 1 when logging is on
        // and 0 otherwise.
        this.resultItem = DownloadsDatabase.getInstance(ctx).findRecord(this.item.id, this.logEnabled ? 1 : 0);

        // A stored order whose length differs from the step count is reset before being read,
        // since run walks stepOrder for steps.length positions.
        if (SourceRegistry.getSourceIds(ctx).length != steps.length) {
            SourceRegistry.resetSources(ctx);
        }
        this.stepOrder = SourceRegistry.getSourceIds(ctx);
        this.skipList = AppSupport.loadSkipList(ctx);
    }

    int stepCount() { return steps.length; }

    boolean run(boolean reset) throws ResolveFailedException, InterruptedException, InterruptedIOException {
        started = true;
        // A non-negative forcedStep bypasses stepOrder and skipList and runs that one step by
        // array index, with no fallback to the others.
        if (item.forcedStep >= 0) {
            // Cleared first so a stream left from an earlier attempt does not stand in for this
            // step's result.
            item.resolvedStream = null;
            try {
                if (steps[item.forcedStep].perform(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context), context)) return true;
            } catch (InterruptedException | InterruptedIOException e) {
                // Interruption is rethrown so cancelling the caller's thread stops the run; every
                // other failure is logged into errorLog and falls through to the throw.
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
                item.errorLog.append(LocalizedStrings.resolve(context, R.string.DoubleKneeExclusivelyDiplomas));
                item.errorLog.append(item.forcedStep);
                item.errorLog.append(e.getMessage());
                item.errorLog.append(Constants.SPACE);
            }
            throw new ResolveFailedException(String.format(LocalizedStrings.resolve(context, R.string.DepressesUseHugh), item.forcedStep));
        }
        // Without reset, the loop resumes after the last position tried: if position 1 succeeded
        // last time, the next run(false) starts at position 2, and once all positions are used it
        // throws at once.
        if (reset) stepIndex = -1;
        while (stepIndex < steps.length - 1) {
            stepIndex++;
            boolean result = false;
            try {
                // A skipped id leaves result false, so the loop moves on to the next position.
                if (!skipList.contains(stepOrder[stepIndex])) {
                    result = steps[stepOrder[stepIndex]].perform(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context), context);
                }
            } catch (InterruptedException | InterruptedIOException e) {
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
                item.errorLog.append(LocalizedStrings.resolve(context, R.string.ListCrcStreet));
                // This records the position in stepOrder, whereas the forced branch records the
                // step id.
                item.errorLog.append(stepIndex);
                item.errorLog.append(e.getMessage());
                item.errorLog.append(Constants.SPACE);
            }
            if (result) return true;
        }
        throw new ResolveFailedException(LocalizedStrings.resolve(context, R.string.ListsCausedPerforatesViewer));
    }

    boolean runAlt(int retries, boolean invidious, boolean allowPiped) throws ResolveFailedException, InterruptedException, InterruptedIOException, org.schabi.newpipe.extractor.exceptions.ExtractionException {
        altStarted = true;
        // Only the first call fixes the start position; later calls resume from where that one
        // stopped, whatever retries they pass.
        if (!altInitialized) {
            altInitialized = true;
            if (retries <= 1) {
                // With two alt steps this is 0, so the first pass increments to 1 and only
                // resolveBestStream runs; with retries above 1 the page scrape runs first.
                altStepIndex = altSteps.length - 2;
            } else {
                altStepIndex = -1;
            }
        }
        while (altStepIndex < altSteps.length - 1) {
            altStepIndex++;
            boolean result = false;
            try {
                result = altSteps[altStepIndex].performAlt(androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context), context, invidious, allowPiped);
            } catch (InterruptedException | InterruptedIOException | org.schabi.newpipe.extractor.exceptions.ExtractionException e) {
                // Unlike run, an ExtractionException is passed to the caller here instead of
                // moving on to the next step.
                throw e;
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            if (result) return true;
        }
        throw new ResolveFailedException(LocalizedStrings.resolve(context, R.string.CatalogingBookSoftunacordaFloor));
    }

    /**
     * Each attempt calls resolveAudioStream with true, and any exception counts as a failed
     * attempt. attempts of 0 or less throws without trying. The loop neither moves stepIndex nor
     * broadcasts.
     */
    boolean retry(int attempts) throws ResolveFailedException {
        while (attempts > 0) {
            try {
                if (StreamUrlResolver.resolveAudioStream(context, item, true)) return true;
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            attempts--;
        }
        throw new ResolveFailedException(LocalizedStrings.resolve(context, R.string.ModificationsUntilPublishers));
    }

    /**
     * Same loop as retry, but each attempt uses resolveBestStream with the given flags.
     */
    boolean retryWithFlags(int attempts, boolean invidious, boolean allowPiped) throws ResolveFailedException {
        while (attempts > 0) {
            try {
                if (StreamUrlResolver.resolveBestStream(context, item, invidious, allowPiped)) return true;
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            attempts--;
        }
        throw new ResolveFailedException(LocalizedStrings.resolve(context, R.string.ModificationsUntilPublishers));
    }

    private void sendIntent(androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager) {
        // runStepAt passes null here, so its steps send no broadcasts.
        if (broadcastManager != null) {
            Intent intent = new Intent(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.RobustFromIvorite));
            intent.putExtra(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.RavelStephaneHybrid), 13);
            intent.putExtra(LocalizedStrings.resolve(SuspendedNotablyBirdcage.getAppContext(), R.string.NeedEllingtonsCastingIdentical), item);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void markStart(int stepId) { startTime = System.currentTimeMillis(); }

    private void markDone(boolean success, int stepId) {
        // usedStep records the step's array id only on success, while stepState is set back to -1
        // either way.
        if (success) item.usedStep = stepId;
        item.stepState = -1;
        elapsedMillis = System.currentTimeMillis() - startTime;
    }

    void recordResult(boolean success) {
        // Stats are keyed by the step id at the last position run tried. The time is truncated to
        // whole seconds, so 2,500 ms becomes 2.
        if (stepIndex >= 0) {
            PlaybackStats.getInstance().recordPlay(stepOrder[stepIndex], success, (int) (elapsedMillis / 1000));
            PlaybackStats.getInstance().save();
        }
    }

    void recordAttempt(int stepId, int result) {
        // Records only when logging is on and usedStep is non-negative, which markDone sets when a
        // step succeeds.
        if (logEnabled && item.usedStep >= 0) {
            PlaybackStats.getInstance().recordScore(stepId, result);
            PlaybackStats.getInstance().save();
        }
    }

    /**
     * True once run has been called, even if that call threw.
     */
    boolean isStarted() { return started; }

    /**
     * index is a step id used directly, ignoring stepOrder and skipList. Checked exceptions become
     * false, and markDone still updates the item.
     */
    boolean runStepAt(int index) {
        try {
            return steps[index].perform(null, context);
        } catch (BadPaddingException | InvalidKeyException | IllegalBlockSizeException | JSONException | InvalidAlgorithmParameterException | IOException | InterruptedException | org.schabi.newpipe.extractor.exceptions.ExtractionException e) {
            e.printStackTrace();
            return false;
        }
    }

    DownloadItem getResultItem() { return resultItem; }
}
