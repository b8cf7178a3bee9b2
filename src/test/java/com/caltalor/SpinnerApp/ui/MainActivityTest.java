package com.caltalor.SpinnerApp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.FastAndEasy;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.utilities.FileUtils;
import com.caltalor.utilities.PreferencesHelper;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String dialogText() {
        Dialog d = shownDialog();
        return d != null ? text(d) : "";
    }

    public static void waitForDialog(String part) {
        waitFor("a dialog with " + part, () -> dialogText().contains(part));
    }

    public static void waitForToast(String toast) {
        waitFor("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * FileUtils.DOWNLOADS_FOLDER is fixed when first read, while Robolectric gives each test its
     * own external storage (and FileProvider keeps the roots it saw first): make them agree.
     */
    public static void useDownloadsFolder() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(FileUtils.DOWNLOADS_FOLDER.getParentFile().toPath());
        FileUtils.DOWNLOADS_FOLDER.mkdirs();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("an activity started", i);
        return i;
    }

    // The main screen shows club, linked tournament with mode, dealer, server, version and tablet id
    @Test
    public void startShowsStatus() {
        MainActivity main = startApp();
        service.setTrialModeActivated(true);
        linkTable("TBL1");
        waitFor("the linked tournament", () -> text(main, R.id.main_tour_info_text).endsWith(" On/Off-line"));
        assertEquals("Tournament: Club Pairs, Evening session - Table 1 On/Off-line", text(main, R.id.main_tour_info_text));
        assertEquals("Club: Local Club", text(main, R.id.main_club));
        assertEquals("Dealer: Connected (VIRTUAL DEALER, 100.0%)", text(main, R.id.main_dealer_info));
        assertTrue(text(main, R.id.main_server).startsWith("Server connection: \nOK"));
        assertEquals("Version: " + SpinnerService.getVersionName(app), text(main, R.id.main_version_name));
        assertEquals("Tablet Device ID: AABBCCDDEE01", text(main, R.id.main_id));
        assertFalse(dialogText().contains("DB is outdated"));
        service.setUseOnlyOnline(true);
        waitFor("online trial", () -> text(main, R.id.main_tour_info_text).endsWith("Table 1 Online trial"));
        service.setTrialModeActivated(false);
        waitFor("online", () -> text(main, R.id.main_tour_info_text).endsWith("Table 1 Online"));
    }

    // Another app asks for the device id; only allowed callers get it
    @Test
    public void getContentHandsDeviceIdToAllowedCaller() {
        for (String caller : new String[] {"com.example.app.dealer", "com.example.other"}) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_GET_CONTENT));
            shadowOf(c.get()).setCallingPackage(caller);
            MainActivity a = c.create().get();
            assertTrue(a.isFinishing());
            Intent result = shadowOf(a).getResultIntent();
            if (caller.endsWith("dealer")) {
                assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
                assertEquals("AABBCCDDEE01", result.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
                assertNull(result);
            }
        }
    }

    // Holding the logo and tapping the version ten times turns developer mode on
    @Test
    public void developerModeFromLogoAndVersion() {
        MainActivity main = startApp();
        View logo = main.findViewById(R.id.main_img_logo);
        for (int i = 0; i < 12; i++) {
            click(main, R.id.main_version_name);
        }
        assertFalse(service.isDeveloperEnabled());
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < 10; i++) {
            click(main, R.id.main_version_name);
        }
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(service.isDeveloperEnabled());
        assertTrue(text(main, R.id.main_version_name).endsWith(" - DEVELOPER MODE"));
    }

    // Play on a linked table with a dealer opens the game screen
    @Test
    public void playOpensGame() {
        MainActivity main = startApp();
        service.setTrialModeActivated(true);
        linkTable("TBL1");
        main.OnButtonPlay(null);
        waitFor("the game screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(), next(main).getComponent().getClassName());
    }

    // Play without dealer, table or server connection
    @Test
    public void playRefusesWithoutDealerTableOrServer() {
        MainActivity main = startApp();
        main.OnButtonPlay(null);
        waitForDialog("Connecting to dealer...");
        service.setTrialModeActivated(true);
        main.OnButtonPlay(null);
        waitForDialog("Please setup tournament table");
        linkTable("TBL1");
        server.stop();
        waitFor("the server lost", () -> !service.IsServerConnectionOk());
        service.setUseOnlyOnline(true);
        main.OnButtonPlay(null);
        waitForDialog("No server connection");
        service.setUseOnlyOnline(false);
        main.OnButtonPlay(null);
        waitForDialog("Would you like to start \"Club Pairs\" Table 1 in Off-line mode?");
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    // Locate, eject and turn off the dealer; a long press offers its programs
    @Test
    public void dealerQuickActions() {
        MainActivity main = startApp();
        click(main, R.id.bt_locate_dealer);
        waitForToast("No dealer connected");
        service.setTrialModeActivated(true);
        idle();
        click(main, R.id.bt_locate_dealer);
        waitForToast("Locate dealer...");
        click(main, R.id.bt_eject);
        waitForToast("Cards are ejected");
        click(main, R.id.bt_turn_off);
        waitForDialog("Are you sure?");
        answer(Dialog.BUTTON_POSITIVE);
        waitForToast("Dealer is turned off");
        assertTrue(main.findViewById(R.id.bt_turn_off).performLongClick());
        idle();
        waitForDialog("Select dealer action");
        RecyclerView actions = ShadowDialog.getLatestDialog().findViewById(R.id.rvActions);
        actions.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        actions.layout(0, 0, 800, 2000);
        assertEquals(8, actions.getAdapter().getItemCount());
        actions.getChildAt(2).performClick();
        idle();
        waitForDialog("Please confirm you have selected \"3. Reset\"");
        answer(Dialog.BUTTON_POSITIVE);
    }

    // BC, FAQ, NEWS and BPM open their pages in the web screen
    @Test
    public void webPagesOpenInWebActivity() {
        MainActivity main = startApp();
        Runnable[] buttons = {() -> main.OnButtonBC(null), () -> main.OnButtonFAQ(null), () -> main.OnButtonNEWS(null), () -> main.OnButtonBPM(null)};
        int[] urls = {R.string.bc_url, R.string.faq_url, R.string.news_url, R.string.bpm_url};
        for (int b = 0; b < buttons.length; b++) {
            buttons[b].run();
            int url = urls[b];
            Intent i = next(main);
            assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(main.getString(url), i.getData().toString());
            WebActivity web = Robolectric.buildActivity(WebActivity.class, i).setup().get();
            assertEquals(main.getString(url), shadowOf((android.webkit.WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
        }
    }

    // The results page keeps its script bridge when the screen is made again from saved state
    @Test
    public void resultsScreenKeepsBridgeWhenRecreated() {
        startService();
        Intent i = new Intent(app, ResultsActivity.class).putExtra("URL", "file:///android_asset/www/results.html");
        ActivityController<ResultsActivity> results = Robolectric.buildActivity(ResultsActivity.class, i).setup();
        results.recreate();
        android.webkit.WebView web = results.get().findViewById(R.id.webView1);
        assertNotNull(shadowOf(web).getJavascriptInterface("App"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    // The store menus copy and share links and open the store
    @Test
    public void storeMenusCopyShareAndOpenStore() throws Exception {
        MainActivity main = startApp();
        main.showIosPopup(main.findViewById(R.id.main_img_logo));
        PopupMenu ios = ShadowPopupMenu.getLatestPopupMenu();
        main.onMenuItemClick(ios.getMenu().findItem(R.id.ios_menu_copy));
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(main.getString(R.string.app_store_link), clip.getPrimaryClip().getItemAt(0).getText().toString());
        main.onMenuItemClick(ios.getMenu().findItem(R.id.ios_menu_share));
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.app_store_link),
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(main.getPackageManager()).installPackage(play);
        main.showAndroidPopup(main.findViewById(R.id.main_img_logo));
        PopupMenu android = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Download on Google Play", android.getMenu().findItem(R.id.android_store).getTitle().toString());
        main.onMenuItemClick(android.getMenu().findItem(R.id.android_store));
        Intent store = next(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.google_play_link), store.getData().toString());
    }

    // Download APK fetches the app and offers to install it
    @Test
    public void downloadApkOffersInstall() throws Exception {
        useDownloadsFolder();
        // Any file the stand-in server hands out will do; GET /protocol is its speed-test download.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferencesHelper.PREFS_APK_ADDRESS, "http://localhost:81/protocol").commit();
        MainActivity main = startApp();
        main.showAndroidPopup(main.findViewById(R.id.main_img_logo));
        main.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.android_download_apk));
        waitForDialog("Install");
        answer(Dialog.BUTTON_POSITIVE);
        Intent install = next(main);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertTrue(install.getData().toString().endsWith("DealerNewApp.apk"));
    }

    // Fast & Easy creates a tournament on the server, which the table setup then lists
    @Test
    public void fastAndEasyCreatesTournament() {
        MainActivity main = startApp();
        click(main, R.id.bt_fast_easy);
        FastAndEasyActivity fe = Robolectric.buildActivity(FastAndEasyActivity.class, next(main)).setup().get();
        idle();
        click(fe, R.id.bt_create_tournament);
        waitForToast(fe.getString(R.string.fast_easy_enter_name));
        ((EditText) fe.findViewById(R.id.et_tournament_name)).setText("Friday pairs");
        click(fe, R.id.rb_individual);
        ((EditText) fe.findViewById(R.id.et_tables)).setText("3");
        click(fe, R.id.bt_create_tournament);
        waitFor("the tournament created", fe::isFinishing);
        waitForToast(fe.getString(R.string.fast_easy_created));
        JsonObject created = server.createdTournaments().get(0);
        assertEquals("Friday pairs", created.get("Name").getAsString());
        assertEquals(FastAndEasy.Indi, created.get("GameType").getAsInt());
        assertEquals(3, created.get("Tables").getAsInt());
        service.RefreshTournamentsList();
        waitFor("the tournament listed", () -> service.GetTournamentsList() != null
                && service.GetTournamentsList().stream().anyMatch(t -> t.getName().equals("Friday pairs")));
    }

    // Help opens the help screen
    @Test
    public void helpOpensHelpScreen() {
        MainActivity main = startApp();
        click(main, R.id.bt_main_help);
        Intent i = next(main);
        assertEquals(HelpActivity.class.getName(), i.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, i).setup().get();
        assertEquals(main.getString(R.string.help_screen_title), help.getTitle().toString());
        assertEquals(main.getString(R.string.help_screen_text), text(help, R.id.tv_help_text));
    }

    // Boards played offline and left unsynchronised are synchronised from the main screen
    @Test
    public void syncsUnsynchronisedBoardsFromMainScreen() {
        startService();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        service.setTrialModeActivated(true);
        linkTable("TBL1");
        main.OnButtonPlay(null);
        waitFor("the game screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent play = shadowOf(main).getNextStartedActivity();
        c.pause().stop();
        ActivityController<GameActivity> g = Robolectric.buildActivity(GameActivity.class, play).setup();
        waitFor("the first board dealt", () -> gameInfo(g.get()).optBoolean("GameReady"));
        wifi(false);
        waitFor("offline play", () -> service.isOfflineMode() && service.getGameServer() instanceof OfflineGameServer);
        playBoard(g.get().m_GameJSInterface, "N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N", "TH", "9");
        waitFor("board 1 kept offline", () -> service.hasPlayedBoards());
        g.pause().stop().destroy();
        shadowOf(main).receiveResult(play, Activity.RESULT_OK, null);
        c.start().resume();
        waitFor("the sync panel", () -> main.findViewById(R.id.sync_info_1).getVisibility() == View.VISIBLE);
        assertEquals("Not synchronised boards: 1", text(main, R.id.tv_sync_info_1));
        assertTrue(text(main, R.id.tv_sync_info_add_1).startsWith("Club Pairs, T1, "));
        assertFalse(server.results("TBL1").containsKey(1));
        click(main, R.id.bt_sync_start_1);
        waitFor("board 1 synced", () -> server.results("TBL1").containsKey(1));
        waitForToast("All boards are synchronised");
        assertEquals(View.GONE, main.findViewById(R.id.sync_info_1).getVisibility());
    }

}
