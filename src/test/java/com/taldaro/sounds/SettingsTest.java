/*
 * Robolectric tests of the settings sync. Launching MainActivity runs it and applies the server's
 * answer, which shows a notice dialog, sets the action bar subtitle and adds the catalogue list to
 * the menu. The answer also rewrites the source order and skip list in default preferences and
 * feeds the playback modes. Other tests check that the same day's answer is reused and that a
 * stored answer serves when the server is stopped. They also check that a declined notice stays
 * hidden and how restricted mode and applySettings treat the order and enable fields. The sync
 * helper runs SettingsSyncTask and blocks until its result callback fires.
 */
package com.taldaro.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import standin.StandInServer;

/**
 * The settings sync's answer applied at launch and its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharedPreferences prefs(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * A sync as MainActivity runs it; returns once the answer (which names a limit) is applied.
     */
    private static void sync(MainActivity activity) {
        // The one-element array lets the anonymous callback set a flag the method can read, since
        // captured locals must be effectively final.
        boolean[] done = {false};
        new SettingsSyncTask(activity, new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result) {
                done[0] = true;
            }
        }).execute();
        TestSupport.waitFor(() -> done[0]);
    }

    private static void waitForDialog() {
        // getLatestDialog stays null until some dialog has been shown, so both the null check and
        // the showing check are needed.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launchSyncAppliesTheServerAnswer() throws Exception {
        TestSupport.server();
        // A skip entry stored before launch lets the test see that the server's answer clears it,
        // as asserted below.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.behindCheck()).edit().putStringSet("source_skip", Set.of("2")).commit();
        MainActivity activity = launch();
        waitForDialog();
        assertEquals("Welcome to Sounds | Search, play and download from a catalogue of 17 tracks. | Later | Don't show again | Open | ",
                TestSupport.dialogText());
        // The subtitle carries the download address that the positive button opens at the end of
        // this test.
        assertEquals("New version: http://localhost:18765/app/download", activity.getSupportActionBar().getSubtitle());
        // The server's catalogue list is in the menu right after the first sync.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(Constants.catalogueTitle, menu.getItem(menu.size() - 1).getTitle().toString());
        // signatureValid stays false for this answer; the restricted tests below show it turned
        // on.
        assertFalse(AppEnvironment.getInstance(activity).signatureValid);
        assertEquals("0,1,2,3,4", prefs(activity).getString("source_order", null));
        assertTrue(prefs(activity).getStringSet("source_skip", Set.of()).isEmpty());
        // bulkSites comes from the answer. Set.copyOf makes the comparison ignore order.
        assertEquals(Set.of("localhost:18765", "127.0.0.1:18765"), Set.copyOf(SourceRegistry.bulkSites));
        // The modes come from the answer saved in preferences, so loadModes is called after the
        // sync.
        PlaybackModeStore.getInstance().loadModes(activity);
        assertEquals(2, PlaybackModeStore.getInstance().nextPrimaryMode(1));
        assertEquals(3, PlaybackModeStore.getInstance().getSecondaryFirst());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle lets the click's work run before getNextStartedActivity reads the intent it
        // started.
        TestSupport.idle(50);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://localhost:18765/app/download", opened.getDataString());
    }

    @Test
    public void answerOfTheDayIsReusedAndTheCacheServesWhenTheServerIsAway() throws Exception {
        StandInServer server = TestSupport.server();
        TestSupport.behindCheck();
        MainActivity activity = launch();
        waitForDialog();
        ShadowDialog.getLatestDialog().dismiss();
        // The server now answers with the install settings. A sync the same day keeps the stored
        // answer, so the welcome notice is still what dialogText reports.
        server.useSettings("install");
        sync(activity);
        assertTrue(TestSupport.dialogText(), TestSupport.dialogText().startsWith("Welcome to Sounds"));

        // Zeroing settings_time makes the stored answer look stale, so the next sync asks the
        // server again and gets the install answer.
        prefs(activity).edit().putLong("settings_time", 0).commit();
        sync(activity);
        assertEquals("Sounds Pro | Get Sounds Pro: no limits, faster downloads. | Cancel | Install | ", TestSupport.dialogText());

        ShadowDialog.getLatestDialog().dismiss();
        // As on a cold start the next day: the stored key is a string read back from disk, not
        // the one this process put.
        String key = new String(prefs(activity).getString("settings_key", ""));
        prefs(activity).edit().remove("settings_key").commit();
        // The time is reset to force a fetch, and the server is stopped right after. The sync can
        // then only fall back to the answer cached under that key, which still shows the install
        // notice.
        prefs(activity).edit().putLong("settings_time", 0).putString("settings_key", key).commit();
        TestSupport.stopServer();
        try {
            sync(activity);
            assertTrue(TestSupport.dialogText(), TestSupport.dialogText().startsWith("Sounds Pro"));
        } finally {
            // The server is restarted for the tests that follow, whatever the assertion did.
            TestSupport.server();
        }
    }

    @Test
    public void noticeNotShownAgainOnceDeclined() throws Exception {
        TestSupport.server();
        TestSupport.behindCheck();
        MainActivity activity = launch();
        waitForDialog();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(50);
        assertTrue(prefs(activity).getBoolean("notice_hidden_3", false));
        // Counting shown dialogs before and after a further sync proves that no new notice was
        // opened.
        int shown = ShadowDialog.getShownDialogs().size();
        sync(activity);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void serverPutsTheAppInRestrictedMode() throws Exception {
        TestSupport.server().useSettings("restricted");
        TestSupport.behindCheck();
        // flagB is static. It is set true before launch, and the restricted answer turns it off.
        Constants.flagB = true;
        MainActivity activity = launch();
        TestSupport.waitFor(() -> AppEnvironment.getInstance(activity).signatureValid);
        assertFalse(Constants.flagB);

        AppEnvironment environment = AppEnvironment.getInstance(activity);
        // signatureValid is cleared by hand first, so the assertion shows that applySettings
        // itself sets it from an answer carrying premium 1.
        environment.signatureValid = false;
        new SettingsSyncTask(activity, null).applySettings("{\"item\":0,\"premium\":1}");
        assertTrue(environment.signatureValid);
        assertTrue(environment.isPremium);
        // AppEnvironment.getInstance hands back the same object changed here, so isPremium is set
        // back before the test ends.
        environment.isPremium = false;
    }

    @Test
    public void restrictedSyncUsesTheBuiltInAnswer() throws Exception {
        TestSupport.server().useSettings("install");
        // Setting signatureValid before launch starts the app restricted. Its sync then stores the
        // built-in answer {"item":0} instead of the server's install answer and shows no dialog.
        AppEnvironment.getInstance(TestSupport.host()).signatureValid = true;
        MainActivity activity = launch();
        TestSupport.waitFor(() -> prefs(activity).getString("settings_cache", null) != null);
        // The extra idle after the cache appears gives any dialog the answer might open time to
        // show before the count is checked.
        TestSupport.idle(300);
        assertEquals("{\"item\":0}", prefs(activity).getString("settings_cache", null));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void sourceOrderKeepsStoredIdsTheServerStillSendsAndEnableSwitchesSourcesOff() {
        Context context = TestSupport.behindCheck();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("source_order", "0,1,2,3,4").commit();
        // The stored order 0,1,2,3,4 and the sent order 4,3,9,2,1,0 give 4,3,2,1,0: 9 is dropped
        // because it is not stored. From enable 1,x,3 the ids 1 and 3 land in source_skip and x is
        // ignored.
        new SettingsSyncTask(context, null).applySettings("{\"item\":0,\"order\":\"4,3,9,2,1,0\",\"enable\":\"1,x,3\"}");
        assertEquals("4,3,2,1,0", prefs.getString("source_order", null));
        assertEquals(Set.of("1", "3"), prefs.getStringSet("source_skip", null));
    }
}
