package com.taldaro.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;

/**
 * The resolver chain the download worker rests on: forced steps, the order and its fallbacks, the
 * skip list, the failures and the stats kept per step.
 */
@RunWith(RobolectricTestRunner.class)
public class StepRunnerTest {
    private Context context;
    private String base;

    @Before
    public void setUp() throws Exception {
        base = TestSupport.server().base();
        context = TestSupport.behindCheck();
    }

    @Test
    public void everyStepResolvesTheTrackWhenForced() throws Exception {
        byte[] audio = TestSupport.fetch(base + "/media/t02.m4a");
        for (int step = 0; step < 5; step++) {
            DownloadItem item = track("t02");
            item.forcedStep = step;
            assertTrue(new StepRunner(item, context, true).run(false));
            assertEquals(step, item.usedStep);
            assertArrayEquals("step " + step, audio, TestSupport.fetch(item.audioUrl));
        }
    }

    @Test
    public void failingStepsFallToTheNextInTheStoredOrder() throws Exception {
        order("0,3,2,4,1");
        // Steps 0 and 3 send the record's id, which the converters reject; 2 and 4 send its url.
        DownloadItem item = rejectedById("t03");
        StepRunner runner = new StepRunner(item, context, true);
        assertTrue(runner.run(false));
        assertEquals(2, item.usedStep);
        assertArrayEquals(TestSupport.fetch(base + "/media/t03.m4a"), TestSupport.fetch(item.audioUrl));
        // Without reset the next run goes on after the last step tried, with reset it starts over.
        assertTrue(runner.run(false));
        assertEquals(4, item.usedStep);
        assertTrue(runner.run(true));
        assertEquals(2, item.usedStep);
    }

    @Test
    public void switchedOffStepsAreSkippedUnlessForced() throws Exception {
        // The skip list holds step ids: step 4 sits at position 2 here.
        order("0,3,4,2,1");
        SourceRegistry.setSourceState(context, 4, true);
        assertEquals(Collections.singletonList(4), AppSupport.loadSkipList(context));
        DownloadItem item = rejectedById("t04");
        assertTrue(new StepRunner(item, context, true).run(true));
        assertEquals(2, item.usedStep);
        item.forcedStep = 4;
        assertTrue(new StepRunner(item, context, true).run(true));
        assertEquals(4, item.usedStep);
        SourceRegistry.setSourceState(context, 4, false);
        assertTrue(AppSupport.loadSkipList(context).isEmpty());
    }

    @Test
    public void failuresThrowWithoutFallingBack() throws Exception {
        // A forced step that fails gives up, though the next step would resolve the record.
        DownloadItem item = rejectedById("t05");
        item.forcedStep = 0;
        assertThrows(ResolveFailedException.class, () -> new StepRunner(item, context, true).run(false));
        assertEquals(0, item.strategy);
        assertTrue(item.errorLog.toString().contains(LocalizedStrings.resolve(context, R.string.DoubleKneeExclusivelyDiplomas)));
        // A track no step knows fails every step, and a further run has none left.
        DownloadItem unknown = track("t99");
        StepRunner runner = new StepRunner(unknown, context, true);
        assertThrows(ResolveFailedException.class, () -> runner.run(true));
        unknown.usedStep = -1;
        assertThrows(ResolveFailedException.class, () -> runner.run(false));
        assertEquals(-1, unknown.usedStep);
    }

    @Test
    public void statsAreKeptPerStepAndReloaded() throws Exception {
        reloadStats();
        order("0,3,2,4,1");
        DownloadItem item = rejectedById("t06");
        StepRunner runner = new StepRunner(item, context, true);
        runner.run(false);
        runner.run(false);
        // Recorded under step 4, at position 3 of the order.
        runner.recordResult(true);
        runner.recordAttempt(item.usedStep, 1);
        PlaybackStats stats = reloadStats();
        assertEquals(100, stats.getCompletionRate(4));
        assertEquals(1, stats.getAverageScore(4));
        assertEquals(0, stats.getCompletionRate(3));
        // Averages truncate, rates round, and only the last ten durations count.
        stats.recordPlay(1, true, 3);
        stats.recordPlay(1, false, 4);
        stats.recordPlay(1, true, 4);
        assertEquals(3, stats.getAverageDuration(1));
        assertEquals(67, stats.getCompletionRate(1));
        for (int i = 0; i < 10; i++) stats.recordPlay(1, true, 10);
        assertEquals(10, stats.getAverageDuration(1));
    }

    @Test
    public void modeThreeLeavesEveryPlaceOfAStoredOrderOnOldSystems() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LocalizedStrings.resolve(context, R.string.UrbanJoelCymbalFacilitated), "1,2,3")
                .putString(LocalizedStrings.resolve(context, R.string.PairsOutPlasticDistortion), "2,1,3").apply();
        Constructor<PlaybackModeStore> create = PlaybackModeStore.class.getDeclaredConstructor();
        create.setAccessible(true);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            PlaybackModeStore modes = create.newInstance();
            modes.loadModes(context);
            assertEquals(2, modes.nextPrimaryMode(1));
            assertEquals(-1, modes.nextPrimaryMode(2));
            assertEquals(-1, modes.nextSecondaryMode(1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * A search row's record: its id is the track's page address.
     */
    private DownloadItem track(String id) {
        DownloadItem item = new DownloadItem(base + "/watch?v=" + id);
        item.sourceUrl = item.id;
        return item;
    }

    private DownloadItem rejectedById(String id) {
        DownloadItem item = track(id);
        item.id = "unknown";
        return item;
    }

    private void order(String ids) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LocalizedStrings.resolve(context, R.string.ChordophoneEvocativelyHungarian), ids).apply();
    }

    /**
     * Drops the stats held in memory, so the next use reads what was saved.
     */
    private static PlaybackStats reloadStats() throws Exception {
        Field instance = PlaybackStats.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return PlaybackStats.getInstance();
    }
}
