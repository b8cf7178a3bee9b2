/*
 * Robolectric tests of the app's background work, each driven by settings pushed into the stub
 * tournament server. The settings are pushed through putConfig, and bumpConfigId is used where
 * only a new ConfigID takes effect. The tests cover server dialogs, find-me flashing and test
 * packets, and the latency and Wi-Fi checks. They also cover the database schema check, log and
 * crash uploads, app updates from the main screen or from settings, and offline play when Wi-Fi
 * drops. Each test waits on visible results such as dialogs, toasts, system settings, commands the
 * server received and files. Dialog and toast helpers come from MainActivityTest.
 */
package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.SpinnerApp.ui.MainActivity;
import com.caltalor.SpinnerApp.ui.SettingsActivity;
import com.caltalor.AppTest;
import com.caltalor.SpinnerExceptionHandler;
import com.caltalor.connectiontest.GoogleLatencyMeasurer;
import com.caltalor.db.DbSchemeChecker;
import com.caltalor.db.SugarDbWrapper;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.PreferencesHelper;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.TournamentServer;

import static com.caltalor.SpinnerApp.ui.MainActivityTest.answer;
import static com.caltalor.SpinnerApp.ui.MainActivityTest.dialogText;
import static com.caltalor.SpinnerApp.ui.MainActivityTest.useDownloadsFolder;
import static com.caltalor.SpinnerApp.ui.MainActivityTest.waitForDialog;
import static com.caltalor.SpinnerApp.ui.MainActivityTest.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends AppTest {

    private static int brightness(Context c) {
        // Returns -1 when the system brightness has never been set.
        return Settings.System.getInt(c.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    // The server's message and the "Blocked" state show as dialogs on the main screen
    @Test
    public void serverMessageAndBlockDialogs() {
        startApp();
        server.putConfig("theMessage", "Bring your own cards");
        waitForDialog("Bring your own cards");
        assertTrue(dialogText().contains("Message from the server"));
        // The message is emptied before the dialog is answered, so only the block text is pending
        // next.
        server.putConfig("theMessage", "");
        answer(Dialog.BUTTON_POSITIVE);

        server.putConfig("Blocked", true);
        server.putConfig("BlockText", "Tablet blocked by the club");
        waitForDialog("Tablet blocked by the club");
        Dialog blocked = ShadowDialog.getLatestDialog();
        // The block dialog must not be cancellable, so the user cannot dismiss it with Back.
        assertFalse(shadowOf(blocked).isCancelable());
        server.putConfig("Blocked", false);
        // Lifting the block closes the dialog without any user action.
        waitFor("the block lifted", () -> !blocked.isShowing());
    }

    // A new ConfigID starts find-me and test packets (TestInterval 0 stops them); the screen timeout follows the config
    @Test
    public void configDrivesFindMeTestPacketsAndScreenTimeout() {
        MainActivity main = startApp();
        service.setTrialModeActivated(true);
        idle();
        // Records the brightness before flashing starts, so the check at the end can see that it
        // is restored.
        int normal = brightness(app);
        server.putConfig("inactiveTimeout", 120000);
        // The timeout is set in milliseconds: 120000 ms is two minutes, written into
        // SCREEN_OFF_TIMEOUT.
        waitFor("the screen timeout", () -> Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) == 120000);
        server.putConfig("FindMe", true);
        server.putConfig("TestInterval", 1000);
        // Find-me and TestInterval take effect only with a new ConfigID, so the id is bumped after
        // both are set.
        server.bumpConfigId();
        waitFor("the screen flashing", () -> brightness(app) == 25);
        // At least two 3333 commands show that the test packets repeat at the 1000 ms interval,
        // not just once.
        waitFor("test packets", () -> server.receivedCommands().stream().filter(c -> c == 3333).count() >= 2);
        waitFor("test shown", () -> ((TextView) main.findViewById(R.id.main_server)).getText().toString().endsWith(" - TEST ACTIVE"));
        // Flashing is temporary: the brightness goes back to the value read before it started.
        waitFor("the flashing done", () -> brightness(app) == normal);

        server.putConfig("TestInterval", 0);
        server.bumpConfigId();
        // TestInterval 0 also needs a bumped ConfigID before the service stops the test.
        waitFor("the test stopped", () -> !service.TestIntervalActive());
    }

    // A measured internet latency above the limit shows the high-latency dialog
    @Test
    public void highLatencyShowsDialog() {
        // COMMAND is a static on the companion, so it is kept here and restored in finally to
        // avoid leaking into other tests.
        String ping = GoogleLatencyMeasurer.Companion.getCOMMAND();
        // Stand-in for ping's summary line (no network here)
        GoogleLatencyMeasurer.Companion.setCOMMAND("echo rtt min/avg/max/mdev = 5900/6000/6100/1 ms");
        try {
            JsonObject params = new JsonObject();
            // CommunicationQuality 1 turns on the quality checks, as in the Wi-Fi test below.
            params.addProperty("CommunicationQuality", 1);
            params.addProperty("UpdateFrequency", 3.0);
            server.putConfig("LogParams", params);
            MainActivity main = startApp();
            waitForDialog("The internet connection is not stable");
            // The label follows on the screen's next refresh.
            TextView latency = main.findViewById(R.id.tv_internet_latency);
            waitFor("the latency shown", () -> "Internet connection: \nOK (6000 ms)".equals(latency.getText().toString()));
        } finally {
            GoogleLatencyMeasurer.Companion.setCOMMAND(ping);
        }
    }

    // With Wi-Fi measured, a weak signal (here no access point) in the status shows the low Wi-Fi dialog
    @Test
    public void lowWifiShowsDialog() {
        String ping = GoogleLatencyMeasurer.Companion.getCOMMAND();
        // An average of 5 ms keeps latency low, so the dialog expected is the Wi-Fi one.
        GoogleLatencyMeasurer.Companion.setCOMMAND("echo rtt min/avg/max/mdev = 4/5/6/1 ms");
        try {
            JsonObject params = new JsonObject();
            params.addProperty("CommunicationQuality", 1);
            server.putConfig("LogParams", params);
            startApp();
            waitForDialog("The Wi-Fi signal is weak");
        } finally {
            GoogleLatencyMeasurer.Companion.setCOMMAND(ping);
        }
    }

    // An outdated database schema is found at start and recreated on request
    @Test
    public void outdatedDatabaseIsRecreated() {
        SQLiteDatabase db = new SugarDbWrapper(app).getDB();
        // LOCAL_BOARD is replaced by a table with only an ID column, so its schema no longer
        // matches what the checker expects.
        db.execSQL("DROP TABLE LOCAL_BOARD");
        db.execSQL("CREATE TABLE LOCAL_BOARD (ID INTEGER PRIMARY KEY AUTOINCREMENT)");
        startApp();
        waitForDialog("DB versions are different");
        answer(Dialog.BUTTON_POSITIVE);
        // The flag starts true, so the assertion also fails if the checker never calls back; an
        // array is used because the lambda cannot assign a local.
        boolean[] corrupted = {true};
        DbSchemeChecker.check(c -> corrupted[0] = c);
        assertFalse(corrupted[0]);
    }

    // App and dealer logs go up with 2001 and the crash handler's file with 7786, each deleted after; week-old logs are dropped
    @Test
    public void logsAndCrashesAreUploaded() throws Exception {
        Throwable[] handedOn = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A temporary default handler records whatever SpinnerExceptionHandler passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        IllegalStateException boom = new IllegalStateException("boom");
        new SpinnerExceptionHandler("1.0").uncaughtException(Thread.currentThread(), boom);
        // The previous handler is restored before asserting, so a failed assertion cannot leave
        // the recorder installed.
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertSame(boom, handedOn[0]);
        // The crash handler writes exactly one file into BridgeCrash on external storage, and that
        // file must later be uploaded and deleted.
        File[] written = new File(Environment.getExternalStorageDirectory(), "BridgeCrash").listFiles();
        assertEquals(1, written.length);
        File crash = written[0];
        File log = new File(app.getFilesDir(), "applog/log000005.txt");
        log.getParentFile().mkdirs();
        // Longer than one 20480-byte chunk, with lines that don't end at the chunk's end, and a last line without a break
        StringBuilder earlier = new StringBuilder("an earlier run\n");
        // Over 50000 ASCII bytes gives three 20480-byte chunks: 2 × 20480 = 40960 is too few.
        for (int i = 0; earlier.length() < 50000; i++) {
            earlier.append("line ").append(i).append(" of an earlier run\n");
        }
        earlier.append("unfinished line");
        Files.write(log.toPath(), earlier.toString().getBytes(StandardCharsets.UTF_8));
        // One hour old, so it is kept and sent.
        log.setLastModified(System.currentTimeMillis() - 3600000);
        File stale = new File(log.getParentFile(), "log000006.txt");
        Files.write(stale.toPath(), "last week\n".getBytes(StandardCharsets.UTF_8));
        // Seven days old, so it is deleted and never sent.
        stale.setLastModified(System.currentTimeMillis() - 7 * 86400000L);
        // The folder name under spinnerlog, 0000ABCD, is what the upload reports as the dealer ID.
        File dealerLog = new File(app.getFilesDir(), "spinnerlog/0000ABCD/dealer1.log");
        dealerLog.getParentFile().mkdirs();
        Files.write(dealerLog.toPath(), "dealer says hello\n".getBytes(StandardCharsets.UTF_8));
        server.putConfig("SendAppLog", true);
        server.putConfig("SendDealerLog", true);
        startService();

        // The crash counts as sent only once command 7786 has arrived and the file is gone.
        waitFor("the crash sent", () -> server.receivedCommands().contains(7786) && !crash.exists());
        // lastBatch marks the final chunk; the local log is deleted only after that.
        waitFor("the log sent", () -> server.uploads().stream().anyMatch(u -> u.name.equals("log000005.txt") && u.lastBatch) && !log.exists());
        TournamentServer.Upload up = server.uploads().stream().filter(u -> u.name.equals("log000005.txt")).findFirst().get();
        assertTrue(new String(up.data, StandardCharsets.UTF_8).startsWith("an earlier run"));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Joining every chunk of the log in upload order must give back the file byte for byte.
        // This holds across chunk ends that split lines and includes the unfinished last line.
        for (TournamentServer.Upload u : server.uploads()) {
            if (u.name.equals("log000005.txt")) {
                sent.write(u.data);
            }
        }
        assertEquals(earlier.toString(), sent.toString("UTF-8"));
        assertEquals("APPLOG", up.info.get("Type").getAsString());
        assertFalse(stale.exists());
        waitFor("the dealer log sent", () -> server.uploads().stream().anyMatch(u -> u.name.equals("dealer1.log") && u.lastBatch) && !dealerLog.exists());
        TournamentServer.Upload dealer = server.uploads().stream().filter(u -> u.name.equals("dealer1.log")).findFirst().get();
        assertEquals("SPINNERLOG", dealer.info.get("Type").getAsString());
        assertEquals("0000ABCD", dealer.info.get("ID").getAsString());
        assertTrue(server.uploads().stream().noneMatch(u -> u.name.equals("log000006.txt")));
    }

    // The server's AppUpdate is downloaded (2002) and the main screen offers to install it
    @Test
    public void serverUpdateIsDownloadedAndInstalled() throws Exception {
        useDownloadsFolder();
        byte[] apk = "new app".getBytes(StandardCharsets.UTF_8);
        server.setApk(apk);
        MainActivity main = startApp();
        server.putConfig("AppUpdate", true);
        server.bumpConfigId();
        waitForDialog("New version available");
        assertTrue(server.receivedCommands().contains(2002));
        answer(Dialog.BUTTON_POSITIVE);
        // The main screen starts the installer for a result, so a cancel can be reported back.
        Intent install = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.caltalor.SpinnerApp.provider/external/Download/DealerAndroidApp.apk", install.getData().toString());
        assertArrayEquals(apk, Files.readAllBytes(new File(FileUtils.DOWNLOADS_FOLDER, "DealerAndroidApp.apk").toPath()));
        // Cancelling the install brings the update offer back.
        shadowOf(main).receiveResult(install, Activity.RESULT_CANCELED, null);
        waitForDialog("New version available");
    }

    // With Wait8Hours the update may be put off; the main screen then keeps it back for 8 hours
    @Test
    public void updateCanBePutOff() throws Exception {
        useDownloadsFolder();
        server.setApk(new byte[] {1});
        // With Wait8Hours, the offer has a negative button that puts the update off.
        server.putConfig("Wait8Hours", true);
        startApp();
        server.putConfig("AppUpdate", true);
        server.bumpConfigId();
        waitForDialog("Wait a few hours");
        Dialog offer = ShadowDialog.getLatestDialog();
        answer(Dialog.BUTTON_NEGATIVE);
        long delay = PreferencesHelper.get(app).getUpgradingDate().getTime() - System.currentTimeMillis();
        // Eight hours is 28800000 ms; the lower bound of 7.9 hours allows for time spent in the
        // test since the date was stored.
        assertTrue(delay > 7.9 * 3600000 && delay <= 8 * 3600000);
        MainActivity again = launch(MainActivity.class);
        waitFor("the screen connected", () -> ((TextView) again.findViewById(R.id.main_id)).getText().length() > 0);
        // After relaunching, the latest dialog is still the dismissed offer, so no new offer was
        // shown.
        assertTrue(ShadowDialog.getLatestDialog() == offer && !offer.isShowing());
    }

    // Settings "check for updates": latest version, or fetch the flagged update and offer it
    @Test
    public void settingsChecksForUpdates() throws Exception {
        useDownloadsFolder();
        server.setApk(new byte[] {1, 2, 3});
        MainActivity main = startApp();
        main.OnButtonSettings(null);
        // The settings screen is built from the intent the main screen started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("the settings", () -> settings.findViewById(R.id.bt_check_for_updates) != null);
        settings.findViewById(R.id.bt_check_for_updates).performClick();
        // Without AppUpdate in the config, the check reports the latest version.
        waitForToast("You use the latest version of the app");

        server.putConfig("AppUpdate", true);
        // Only the flag is set here, with no ConfigID bump, so the download starts from the
        // settings button.
        waitFor("the update flagged", () -> service.getAppConfig().isAppUpdate());
        settings.findViewById(R.id.bt_check_for_updates).performClick();
        waitForDialog("New version available");
        assertTrue(server.receivedCommands().contains(2002));
        answer(Dialog.BUTTON_POSITIVE);
        // Unlike on the main screen, the installer here is started without asking for a result.
        Intent install = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    }

    // Wi-Fi dropping during a game switches to offline play; its return syncs the boards
    @Test
    public void wifiDropGoesOfflineAndReturnSyncs() {
        GameActivity game = startGame();
        wifi(false);
        // Losing Wi-Fi must both set offline mode and replace the game server with an
        // OfflineGameServer.
        waitFor("offline mode", () -> service.isOfflineMode() && service.getGameServer() instanceof OfflineGameServer);
        // Board 1 is played as 3NT by North making 9 tricks, the same result OfflinePlayTest
        // expects.
        playBoard(game.m_GameJSInterface, "N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N", "TH", "9");
        waitFor("board 1 kept offline", () -> service.hasPlayedBoards());
        // While offline, the result is held locally and must not reach the server.
        assertFalse(server.results("TBL1").containsKey(1));

        wifi(true);
        waitFor("board 1 synced", () -> server.results("TBL1").containsKey(1));
        // Command 24203 shows the board went up through the sync when Wi-Fi came back.
        assertTrue(server.receivedCommands().contains(24203));
    }
}
