/*
 * Robolectric tests of the settings screen reached from the main screen. Each test opens
 * SettingsActivity from the intent MainActivity starts, then works preferences, dialogs and
 * buttons and checks the result on the service, the test server, preferences, files or toasts. The
 * helpers keep the activity and its PreferenceFragment in fields, so openSettings must run before
 * clickPref, click or openSyncMenu, and each helper calls idle after its click before returning.
 * One test builds a PowerMode on a bare Activity, without the settings screen.
 */
package com.caltalor.SpinnerApp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.dialog.SyncMenuDialog;
import com.caltalor.powermode.PowerMode;
import com.caltalor.powermode.PowerModeCreatorImp;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.PreferencesHelper;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.server.TournamentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTest {

    /**
     * Set by openSettings and null until then; every helper that reads it depends on that call
     * coming first in the test.
     */
    private SettingsActivity activity;
    /**
     * The PreferenceFragment hosted in R.id.content; clickPref searches its preference list for
     * rows.
     */
    private PreferenceFragment fragment;

    /**
     * Starts the app through startApp and opens settings from the main screen it returns.
     */
    private void openSettings() {
        openSettings(startApp());
    }

    /**
     * Opens settings as the main screen's button does: the handler is called with a null view, and
     * the intent it starts is used to build SettingsActivity, so any extras the main screen puts
     * in reach the screen under test.
     */
    private void openSettings(MainActivity main) {
        main.OnButtonSettings(null);
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The fragment may not be attached right after setup, so the test waits for it before the
        // cast below.
        waitFor("the settings", () -> activity.getFragmentManager().findFragmentById(R.id.content) != null);
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        idle();
    }

    /**
     * Clicks the list row whose adapter item is the very Preference for key, compared by identity;
     * a key with no row clicks nothing and throws nothing, so a wrong key shows up only as a later
     * failed assertion.
     */
    private void clickPref(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * Clicks a view of the settings activity by id; an id not in its layout gives null and a
     * NullPointerException here.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    // Custom address, use-custom switch (confirmed), then a server from the list
    @Test
    public void choosesServer() {
        // The screen keeps its own copy of the settings, as left by an earlier visit.
        app.getSharedPreferences("SpinnerSettings", 0).edit().putBoolean("pref-use-custom", true)
                .putString("pref_server_addr_custom", "localhost").commit();
        openSettings();
        EditTextPreference custom = (EditTextPreference) fragment.findPreference("pref_server_addr_custom");
        ListPreference list = (ListPreference) fragment.findPreference("pref_server_addr");
        // The stored use-custom flag being true makes the custom address editable and the server
        // list disabled; the switch below flips both.
        assertTrue(custom.isEnabled());
        assertFalse(list.isEnabled());

        clickPref("pref_server_addr_custom");
        // Text is typed into the preference's EditText and committed with the positive button, the
        // same path as a user pressing OK.
        custom.getEditText().setText("127.0.0.1");
        ((android.app.AlertDialog) custom.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("127.0.0.1", custom.getSummary());
        assertTrue(service.getServerUrl(), service.getServerUrl().startsWith("http://127.0.0.1:81/protocol"));

        ListView lv = fragment.getView().findViewById(android.R.id.list);
        // The switch has no key of its own, so the first visible row holding
        // android.R.id.switch_widget is taken; if no row shows one, sw stays null and the touch
        // below throws.
        View sw = null;
        for (int i = 0; i < lv.getChildCount() && sw == null; i++) {
            sw = lv.getChildAt(i).findViewById(android.R.id.switch_widget);
        }
        // Only an ACTION_DOWN is sent; it brings up a confirmation, and once that is accepted the
        // custom address is disabled and the list enabled.
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(custom.isEnabled());
        assertTrue(list.isEnabled());

        // Entry 0 of the server list is picked by position; its label is Spinnerhost and it also
        // changes the status text and the service URL.
        clickPref("pref_server_addr");
        ((android.app.AlertDialog) list.getDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Spinnerhost", list.getSummary());
        assertEquals("You can see server status on\nhttps://spinnerhost.example/status",
                ((TextView) activity.findViewById(R.id.tv_url)).getText().toString());
        assertTrue(service.getServerUrl().startsWith("http://spinnerhost.example:81/protocol"));
    }

    // The log settings dialog shows the levels the server configured
    @Test
    public void showsLogSettings() {
        // The test server is given LogParams; tablet level 5 must show as INFO and dealer level 3
        // as ERROR, so these asserts fix that number-to-name mapping.
        JsonObject levels = new JsonObject();
        levels.addProperty("TabletLogLevel", 5);
        levels.addProperty("DealerLogLevel", 3);
        levels.addProperty("UpdateFrequency", 3.0);
        server.putConfig("LogParams", levels);
        openSettings();
        // The dialog shows the config the service has loaded, so the test waits for dealer level 3
        // to arrive before opening it.
        waitFor("the config", () -> service.getAppConfig().getLogLevelDealer().val() == 3);
        clickPref("pref_show_log_settings");
        TextView tv = ShadowDialog.getLatestDialog().findViewById(R.id.tv);
        waitFor("the log info", () -> tv.getText().toString().contains("Tablet log level: INFO"));
        assertTrue(tv.getText().toString().contains("Dealer log level: ERROR"));
        // Closed, it no longer refreshes
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // The text is overwritten after dismissal and the looper advanced three seconds, the same
        // number as UpdateFrequency above; a refresh still running would have rewritten it.
        tv.setText("closed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("closed", tv.getText().toString());
    }

    // High brightness sets the system brightness
    @Test
    public void setsBrightness() {
        openSettings();
        clickPref("pref_brightness_settings");
        Dialog d = ShadowDialog.getLatestDialog();
        // rb_def_brightness_plus is the high-brightness choice; accepting it turns off default
        // brightness and writes 200 to SCREEN_BRIGHTNESS, whose range is 0 to 255.
        d.findViewById(R.id.rb_def_brightness_plus).performClick();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(PreferencesHelper.get(app).isDefaultBrihtness());
        // The -1 default makes a setting that was never written fail the check rather than match.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    // The chosen power mode is saved and shown when the dialog opens again
    @Test
    public void setsPowerMode() {
        openSettings();
        clickPref("pref_power_settings");
        Dialog d = ShadowDialog.getLatestDialog();
        // rb_no_pwr_mode saves PowerMode.Mode.AlwaysOn as the enum's ordinal, so reordering that
        // enum changes what stored values mean.
        d.findViewById(R.id.rb_no_pwr_mode).performClick();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PowerMode.Mode.AlwaysOn.ordinal(), PreferencesHelper.get(app).getPowerMode());
        // Reopening the dialog checks that the saved mode is restored as the checked radio button.
        clickPref("pref_power_settings");
        assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rb_no_pwr_mode)).isChecked());
    }

    // The new-player mode keeps the board on in rounds 1-2, touches included, and blanks it after 5 minutes from round 3
    @Test
    public void newPlayerModeKeepsEarlyRoundsOn() {
        // A bare Activity keeps PowerMode's views under the test's control: black is added before
        // board in the FrameLayout, and its visibility is what the test reads.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View black = new View(host);
        View board = new View(host);
        FrameLayout content = new FrameLayout(host);
        content.addView(black);
        content.addView(board);
        host.setContentView(content);
        // The creator gets the host, 0, the black view, a spare view, the board and the window;
        // OnNewPlayer picks the mode under test.
        PowerMode mode = new PowerModeCreatorImp(host, 0, black, new View(host), board, host.getWindow()).create(PowerMode.Mode.OnNewPlayer);
        mode.pauseTimer();
        mode.roundChanged(1, false);
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Six minutes is past the five-minute blanking, so black staying GONE in round 1 after a
        // touch shows the early rounds are kept on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(View.GONE, black.getVisibility());
        mode.roundChanged(3, false);
        // From round 3 the same six minutes makes black VISIBLE over the board.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(View.VISIBLE, black.getVisibility());
    }

    /**
     * Clicks every action whose title starts with title, so a prefix matching several rows clicks
     * them all; it assumes each row is laid out, as findViewHolderForAdapterPosition gives null
     * for one that is not.
     */
    private void clickAction(RecyclerView actions, String title) {
        for (int i = 0; i < actions.getAdapter().getItemCount(); i++) {
            View item = actions.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.tvTitle)).getText().toString().startsWith(title)) {
                item.performClick();
            }
        }
        idle();
    }

    /**
     * Waits until the SyncMenuDialog fragment has created its Dialog, which a DialogFragment does
     * only after it is added; the latest shown dialog is then returned as the menu.
     */
    private Dialog openSyncMenu() {
        clickPref("pref_show_sync_menu");
        waitFor("the sync menu", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SyncMenuDialog && ((SyncMenuDialog) f).getDialog() != null));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    // The sync menu counts the unsynced boards, sets the offline sensitivity, backs up and deletes the boards
    @Test
    public void syncMenu() throws Exception {
        // The app is started and TBL1 linked before the cache is made, because the cache is keyed
        // by session, table and the service's server name.
        MainActivity main = startApp();
        linkTable("TBL1");
        CacheController.INSTANCE.createCache(TournamentServer.SESSION_ID, "TBL1", service.getServerName());
        CacheController.INSTANCE.get(CacheCodes.Game).update(new JSONObject().put("Name", "Club Pairs").put("Table", "T1"));
        // Boards 1 and 2 are put with the flags false, true; the count of 2 below depends on these
        // entries being treated as not synced.
        for (int board = 1; board <= 2; board++) {
            CacheController.INSTANCE.get(CacheCodes.PlayedBoards).put(board, new JSONObject().put("BoardNum", board), false, true);
        }
        openSettings(main);

        Dialog menu = openSyncMenu();
        TextView info = menu.findViewById(R.id.tv_sync_menu_info);
        // The info text fills in later, so the test waits for the count of 2, then checks the
        // game's Name and Table from the Game cache.
        waitFor("the count", () -> info.getText().toString().contains("have 2 not yet synchronised boards"));
        assertTrue(info.getText().toString().contains("Club Pairs, T1"));
        clickAction(menu.findViewById(R.id.sync_menu_actions), "Adjust offline sensitivity");
        // rb_high sets the service's offline sensitivity to 100 as soon as it is clicked, with no
        // confirm button.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_high).performClick();
        assertEquals(100, service.getOfflineSensitive());

        // The menu is opened again for the next action rather than reusing the earlier dialog
        // object.
        menu = openSyncMenu();
        clickAction(menu.findViewById(R.id.sync_menu_actions), "Backup list of not synced boards");
        // The toast naming the file shows the write is done; exactly one backup must exist, which
        // assumes the downloads folder held none before.
        waitFor("the backup", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File \"BpMDealerBackup_"));
        File[] backups = FileUtils.DOWNLOADS_FOLDER.listFiles((dir, name) -> name.startsWith("BpMDealerBackup_"));
        assertEquals(1, backups.length);
        // Boards with no history are backed up too, and the backup leaves the table's cache current.
        JSONObject backup = new JSONObject(new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.UTF_8));
        // The backup is JSON with a Cache array whose first entry lists both played boards.
        assertEquals(2, backup.getJSONArray("Cache").getJSONObject(0).getJSONArray("PlayedBoards").length());
        assertEquals(2, CacheController.INSTANCE.getCountNotSyncedBoards());

        menu = openSyncMenu();
        clickAction(menu.findViewById(R.id.sync_menu_actions), "Delete any not synced boards");
        // Deleting asks twice: accepting the first confirmation brings up a second dialog, found
        // by comparing against the first by identity, and that one is accepted too.
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the second confirmation", () -> ShadowDialog.getLatestDialog() != first);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The main screen counts the unsynced boards once a second, and that count makes their
        // folder again, empty; so what is checked is that no board is left, not the folder.
        assertEquals(0, CacheController.INSTANCE.getNotSyncedBoards(service.getServerName(), TournamentServer.SESSION_ID, "TBL1"));
        assertEquals("Boards have been successfully removed", ShadowToast.getTextOfLatestToast());
    }

    // With nothing left to sync, "Synchronise now" says so
    @Test
    public void syncNowWithNothingToSync() {
        openSettings();
        Dialog menu = openSyncMenu();
        // With no boards cached the info text says the tablet does not have any, and Synchronise
        // now answers with a toast.
        assertTrue(((TextView) menu.findViewById(R.id.tv_sync_menu_info)).getText().toString().contains("does not have any"));
        clickAction(menu.findViewById(R.id.sync_menu_actions), "Synchronise now");
        waitFor("the answer", () -> "All boards are synchronised".equals(ShadowToast.getTextOfLatestToast()));
    }

    // The Bluetooth test shows each RSSI reading the service broadcasts
    @Test
    public void testsBluetoothSignal() {
        openSettings();
        click(R.id.bt_test_bt);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog listens for the action-rssi-signal-receiving broadcast; an RSSI of -60 must
        // show as progress 35, so this pair fixes the mapping to the bar.
        app.sendBroadcast(new Intent("action-rssi-signal-receiving").putExtra("extra-rssi-signal-receiving", -60));
        idle();
        assertEquals(35, ((ProgressBar) d.findViewById(R.id.progress)).getProgress());
        // bt_cancel must close the dialog.
        d.findViewById(R.id.bt_cancel).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    // The Wi-Fi test downloads from the server and shows the speed
    @Test
    public void testsWifi() {
        openSettings();
        click(R.id.bt_test_wifi);
        TextView tv = ShadowDialog.getLatestDialog().findViewById(R.id.tv);
        waitFor("the speed", () -> tv.getVisibility() == View.VISIBLE);
        // The speed must be a whole number or one decimal followed by KB/s or MB/s, such as 12.5
        // MB/s or 800 KB/s.
        assertTrue(tv.getText().toString(), tv.getText().toString().matches("\\d+(\\.\\d)? [KM]B/s"));
    }

    // An unreachable server closes the test with the error
    @Test
    public void wifiTestFailsWithoutServer() {
        openSettings();
        // The server stops after settings have loaded, so only the test download fails; toasts are
        // reset so an earlier one cannot pass the check.
        server.stop();
        ShadowToast.reset();
        click(R.id.bt_test_wifi);
        Dialog d = ShadowDialog.getLatestDialog();
        // On the error the dialog closes itself and some toast is shown.
        waitFor("the error", () -> !d.isShowing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    // Developer buttons hidden outside developer mode
    @Test
    public void developerButtonsHiddenByDefault() {
        openSettings();
        assertEquals(View.GONE, activity.findViewById(R.id.bt_send_crashes).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_clear_game_cache).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_take_dump_logs).getVisibility());
    }

    // Send crashes, clear game cache, dump logs
    @Test
    public void developerButtons() throws Exception {
        MainActivity main = startApp();
        // Developer mode is on before settings open, so the three hidden buttons are shown when
        // the screen is built.
        service.enableDeveloperMode();
        openSettings(main);
        // Two seconds of main-looper time run before the files are made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File crashes = new File(Environment.getExternalStorageDirectory(), "BridgeCrash");
        crashes.mkdirs();
        // A crash log in BridgeCrash on external storage; the upload counts as done once the
        // server has received command 7786 and the local file is gone.
        File crash = new File(crashes, "2024_01_02_03_04_05.log");
        java.nio.file.Files.write(crash.toPath(), "boom".getBytes());
        click(R.id.bt_send_crashes);
        waitFor("the crash upload", () -> server.receivedCommands().contains(7786) && !crash.exists());

        // The batch_cache/SRV_game folder is made so clearing has something to remove; it is gone
        // by the time click returns.
        File cache = new File(app.getFilesDir(), "batch_cache/SRV_game");
        cache.mkdirs();
        click(R.id.bt_clear_game_cache);
        assertFalse(cache.exists());

        click(R.id.bt_take_dump_logs);
        File dump = new File(Environment.getExternalStorageDirectory(), "BPM_LOGS");
        // Dumping must put at least one file into BPM_LOGS; list() is null while the folder does
        // not exist.
        waitFor("the dumped logs", () -> dump.list() != null && dump.list().length > 0);
    }
}
