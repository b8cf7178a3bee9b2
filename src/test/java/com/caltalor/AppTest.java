package com.caltalor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.SpinnerApp.GameJSInterface;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.SpinnerApp.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.server.TournamentServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a tablet does: the stand-in game server on this machine (port 81, as the app
 * always calls), the app pointed at it by its own settings, and the service created and bound as
 * Android would do it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected TournamentServer server;
    protected Application app;
    protected ServiceController<SpinnerService> serviceController;
    protected SpinnerService service;

    @Before
    public void startServerAndDevice() throws Exception {
        // Singletons outlive Robolectric's per-test application, so each test starts them afresh.
        clearStatic("com.caltalor.utilities.PreferencesHelper", "instance");
        clearStatic("com.caltalor.utilities.BoardSyncFactory", "instance");
        clearStatic("com.caltalor.SpinnerApp.board_results.ResultsRepositoryImpl", "instance");
        clearStatic("com.caltalor.SpinnerApp.settings.GameServerInfoHolder", "instance");
        // The process-wide "sync running" lock, left set when a test ends during a sync.
        Field sync = OfflineGameServer.class.getDeclaredField("mSync");
        sync.setAccessible(true);
        sync.set(null, false);
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:01");
        // The user has granted what the app asks for at start.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref-use-custom", true)
                .putString("pref_server_addr_custom", "localhost")
                .commit();
        server = TournamentServer.start(81);
    }

    @After
    public void stopServer() {
        if (serviceController != null) {
            serviceController.destroy();
        }
        server.stop();
    }

    /** Creates the service and lets bindService hand it to the caller, as Android does. */
    protected SpinnerService startService() {
        serviceController = Robolectric.buildService(SpinnerService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpinnerService.class), service.onBind(new Intent()));
        idle();
        return service;
    }

    /** The launcher screen with the service bound, after the first status reached the server. */
    protected MainActivity startApp() {
        startService();
        MainActivity main = launch(MainActivity.class);
        waitFor("the first status", () -> server.receivedCommands().contains(7777));
        return main;
    }

    /** Links this tablet to a table of the stand-in's tournament, as the table setup screen does. */
    protected void linkTable(String tableId) {
        service.RefreshTournamentsList();
        waitFor("the tournaments", () -> service.GetTournamentsList() != null && !service.GetTournamentsList().isEmpty());
        service.SetTournamentSelection(TournamentServer.TOURNAMENT_ID);
        service.SetSessionSelection(TournamentServer.SESSION_ID);
        service.SetTableSelection(tableId);
        service.ApplyTableSelection(true, false, null);
        waitFor("the link", () -> service.GetInfoString().endsWith("Table " + tableId.substring(3)));
    }

    /**
     * Plays with the app's virtual dealer at table TBL1: Play on the main screen opens the game
     * screen, and the first board is dealt.
     */
    protected GameActivity startGame() {
        GameActivity game = openGame();
        waitFor("the first board dealt", () -> gameInfo(game).optBoolean("GameReady"));
        return game;
    }

    /** Starts the app, links TBL1 and opens the game screen, without waiting for the first deal. */
    protected GameActivity openGame() {
        MainActivity main = startApp();
        service.setTrialModeActivated(true);
        linkTable("TBL1");
        main.OnButtonPlay(null);
        waitFor("the game screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Enters the auction, contract, lead and tricks of the current board through the bridge and approves it. */
    protected static void playBoard(GameJSInterface js, String bidding, String contract, String lead, String tricks) {
        js.BoardStart();
        js.NewBidding(bidding, contract);
        js.NewOpeningLead(lead);
        js.NewNumberOfTricks(tricks);
        js.NewApproveBoard();
    }

    /** Plays the dealt current board: 3NT by North, the ten of hearts led, nine tricks. */
    protected static void playBoard(GameActivity game) {
        waitFor("the board dealt", () -> gameInfo(game).optBoolean("GameReady"));
        playBoard(game.m_GameJSInterface, "", "N3N", "TH", "9");
        idle();
    }

    /** Switches the Wi-Fi and tells the app, as the system's broadcast does. */
    protected void wifi(boolean on) {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
    }

    protected static JSONObject gameInfo(GameActivity game) {
        try {
            return new JSONObject(game.m_GameJSInterface.JSONGameInfo());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected <T extends Activity> T launch(Class<T> activity) {
        T a = Robolectric.buildActivity(activity).setup().get();
        idle();
        return a;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds. The server answers on its own threads in
     * real time, while the app's clock runs five times faster, so the virtual dealer's timed
     * steps pass quickly.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        }
    }

    /** The texts of the view's TextViews, in tree order, each followed by a line break. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    protected static String text(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /** The latest dialog, while it shows; null otherwise. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The last shown dialog, still showing, whose texts contain text. */
    protected static Dialog waitForShownDialog(String text) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with \"" + text + "\"", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && text(d).contains(text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks the shown view whose text starts with text, in any showing dialog. */
    protected static void clickText(String text) {
        View[] found = new View[1];
        waitFor("\"" + text + "\" shown", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                View v = d.isShowing() ? first(d.getWindow().getDecorView(), TextView.class,
                        t -> t.getText().toString().startsWith(text)) : null;
                found[0] = v != null ? v : found[0];
            }
            return found[0] != null;
        });
        View v = found[0];
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** The first shown view of the type, in tree order, that passes the test. */
    protected static <T extends View> T first(View v, Class<T> type, Predicate<T> test) {
        if (type.isInstance(v) && v.isShown() && test.test(type.cast(v))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), type, test);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    protected static void press(Dialog d, int which) {
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        idle();
    }

    private static void clearStatic(String className, String field) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
