/*
 * Robolectric tests of GameActivity that drive a game through m_GameJSInterface, the object
 * registered with the WebView as AppGame, making the calls the page would make. Each test starts a
 * game with startGame and steps through boards with BoardStart, NewBidding, NewOpeningLead,
 * NewNumberOfTricks, NewApproveBoard and NextBoard. It then checks the page GetGamePage reports,
 * the JSON that gameInfo returns, the dialogs shown, and what reaches the server's results and
 * command list. The static game in GameController is replaced before every test, because a static
 * outlives a single activity. The helpers at the end turn dialogs and result rows into plain
 * strings for assertions.
 */
package com.caltalor.SpinnerApp.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.GameJSInterface;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.alert_panel.AlertPanelDialog;
import com.caltalor.utilities.PreferencesHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GameActivityTest extends AppTest {

    /** The game is a static of the controller; a fresh process starts without one. */
    @Before
    public void noGameFromAnEarlierTest() throws Exception {
        // Reflection reaches the private static field, and a new Game means no test sees boards
        // left by another.
        Field game = GameController.class.getDeclaredField("mGame");
        game.setAccessible(true);
        game.set(null, new Game());
    }

    // The page with its AppGame bridge, the board timer, the drawer menu, battery and charging
    @Test
    public void gameScreenHostsPageTimerDrawerAndBattery() {
        GameActivity game = startGame();
        WebView web = game.findViewById(R.id.webView1);
        // The page is loaded from the app's assets, and the bridge registered as AppGame is the
        // activity's own m_GameJSInterface.
        assertEquals("file:///android_asset/www/index.cpphtml", shadowOf(web).getLastLoadedUrl());
        assertSame(game.m_GameJSInterface, shadowOf(web).getJavascriptInterface("AppGame"));

        // The position is in dp. At density d the timer's top is 40 × d + 10 pixels, for example
        // 50 at density 1, checked to within half a pixel.
        game.m_GameJSInterface.SetBoardTimerPosition(40);
        idle();
        View timer = game.findViewById(R.id.board_timer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(40 * game.getResources().getDisplayMetrics().density + 10, timer.getY(), 0.5);
        TextView clock = game.findViewById(R.id.board_timer_label);
        // The clock counts from the deal, so in its first seconds it reads 00:01 to 00:09, and it
        // is green while running.
        waitFor("the board clock to run after the deal", () -> clock.getText().toString().matches("00:0[1-9]"));
        assertEquals(Color.rgb(0, 204, 0), clock.getCurrentTextColor());

        // Opening the drawer fills its status line, and the sw switch ends isPlayingGame, which
        // the test waits for.
        game.findViewById(R.id.bt_container).performClick();
        waitFor("the drawer's log status", () -> ((TextView) game.findViewById(R.id.tv_status)).getText().toString().startsWith("DA: "));
        game.findViewById(R.id.sw).performClick();
        waitFor("the switch to send logs", () -> !service.isPlayingGame());

        // gameInfo reports battery level 80 and charging 0 until a power-connected broadcast,
        // after which charging is 1.
        assertEquals(80, gameInfo(game).optInt("deviceBatteryLevel"));
        assertEquals(0, gameInfo(game).optInt("deviceChargingStatus"));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        assertEquals(1, gameInfo(game).optInt("deviceChargingStatus"));

        // Playing the board out stops the clock: it turns red and resets to 00:00.
        playBoard(game.m_GameJSInterface, "N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N", "TH", "9");
        idle();
        assertEquals(Color.rgb(204, 0, 0), clock.getCurrentTextColor());
        assertEquals("00:00", clock.getText().toString());
    }

    // Every board of the session entered through the bridge, approved, sent to the server
    @Test
    public void playsTheWholeSession() throws Exception {
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        // Each row is bidding, contract, lead, tricks and expected score. P00 is a passed-out
        // board with no lead or tricks, and the bidding may be empty, as in row 4, which enters
        // E4H with no auction.
        String[][] boards = {
                {"N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N", "TH", "9", "400"},
                {"E_PASS-PASS-PASS-PASS", "P00", "", "", "0"},
                {"S_1S-X-PASS-PASS-PASS", "S1SX", "AC", "6", "-100"},
                {"", "E4H", "KS", "10", "-620"},
                {"N_1D-PASS-1H-PASS-2NT-PASS-3NT-PASS-PASS-PASS", "N3N", "2C", "10", "630"},
                {"", "W2C", "QD", "8", "-90"},
        };
        for (int n = 1; n <= boards.length; n++) {
            String[] b = boards[n - 1];
            // n changes in the loop, so the lambdas capture this final copy instead.
            final int board = n;
            // A board is ready once its BoardIndex is n and GameReady is set.
            waitFor("board " + n, () -> gameInfo(game).optJSONObject("CB").optInt("BoardIndex") == board
                    && gameInfo(game).optBoolean("GameReady"));
            assertEquals("page-start", js.GetGamePage(""));
            js.BoardStart();
            js.NewBidding(b[0], b[1]);
            // A passed-out board skips the lead and tricks pages and goes straight to approval.
            if (!b[1].equals("P00")) {
                assertEquals("page-openinglead", js.GetGamePage(""));
                js.NewOpeningLead(b[2]);
                js.NewNumberOfTricks(b[3]);
            }
            assertEquals("page-approve-board", js.GetGamePage(""));
            // The score is worked out while the info is built, so the second read carries it.
            gameInfo(game);
            // For example, N3N with 9 tricks gives 400, S1SX with 6 tricks gives -100, and the
            // passed-out board gives 0.
            assertEquals(b[4], gameInfo(game).getJSONObject("CB").getString("Score"));
            js.NewApproveBoard();
            assertEquals("page-final-contract", js.GetGamePage(""));
            // IsLastBoard is true only on the sixth board.
            assertEquals(n == boards.length, js.IsLastBoard());
            // Each board's result must be stored on the server before NextBoard moves on.
            waitFor("board " + n + " done", () -> server.results("TBL1").containsKey(board));
            js.NextBoard();
        }
        // After the last board the test waits for command 1008, then checks every stored result
        // against its row. The passed-out board's lead and tricks are empty strings.
        waitFor("the session results", () -> server.receivedCommands().contains(1008));
        Map<Integer, JsonObject> results = server.results("TBL1");
        for (int n = 1; n <= boards.length; n++) {
            assertEquals(boards[n - 1][1], results.get(n).get("Contract").getAsString());
            assertEquals(boards[n - 1][2], results.get(n).get("Lead").getAsString());
            assertEquals(boards[n - 1][3], results.get(n).get("Tricks").getAsString());
            assertTrue(results.get(n).get("Approved").getAsBoolean());
        }
        // Only the first board's bidding string is checked word for word.
        assertEquals("N_1NT-PASS-3NT-PASS-PASS-PASS", results.get(1).get("Bid").getAsString());
        assertTrue(server.receivedCommands().contains(4202));
    }

    // A bid alert entered in AlertPanelDialog goes to the server with the board
    @Test
    public void sendsBidAlerts() {
        // Set before startGame so the game starts with this option.
        server.putGame("AlertOption", 2);
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        js.BoardStart();
        // The last bid of the auction is the one alerted, and it is shown marked with !.
        js.ShowAlert("N_1C-1H");
        Dialog panel = shownDialog();
        assertTrue(panel instanceof AlertPanelDialog);
        assertTrue(text(panel).contains("1H!"));
        ((EditText) panel.findViewById(R.id.editText)).setText("Transfer");
        assertTrue(panel.findViewById(R.id.alert_ok).isEnabled());
        panel.findViewById(R.id.alert_ok).performClick();
        assertFalse(panel.isShowing());

        // The longer auction still shows the earlier 1H alert next to the new 2C one. Cancel
        // closes the panel, and only the Transfer alert reaches the server.
        js.ShowAlert("N_1C-1H-2C");
        Dialog again = shownDialog();
        String auction = text(again);
        assertTrue(auction, auction.contains("\n1H!\n") && auction.contains("\n2C!\n"));
        again.findViewById(R.id.alert_cancel).performClick();

        js.NewBidding("N_1C-1H-PASS-PASS-PASS", "E1H");
        js.NewOpeningLead("AS");
        js.NewNumberOfTricks("7");
        js.NewApproveBoard();
        waitFor("board 1 done", () -> server.results("TBL1").containsKey(1));
        JsonObject alert = server.results("TBL1").get(1).getAsJsonObject("AlertInfo");
        assertEquals("Transfer", alert.get("AlertText").getAsString());
        // BidNum counts bids from 1 along the auction, so 1H after 1C is bid 2. The board id joins
        // the table and board number.
        assertEquals(2, alert.get("BidNum").getAsInt());
        assertEquals("TBL1-B1", alert.get("BoardID").getAsString());
    }

    // With DoLeadCheck a lead from the declaring side or the leader's partner asks first
    @Test
    public void checksTheOpeningLead() throws Exception {
        server.putGame("DoLeadCheck", true);
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        String distr = service.GetGameController().getCurrentGame().GetCurrentBoard().getDistr();
        // Each hand is 13 two-character cards, with North at 0, East at 26 and West at 78. Each
        // substring is the first card of that hand.
        String north = distr.substring(0, 2);
        String east = distr.substring(26, 28);
        String west = distr.substring(78, 80);
        js.BoardStart();
        // North declares 3NT, so East is on lead. North's card comes from the declaring side, and
        // West's from the leader's partner.
        js.NewBidding("N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N");

        js.NewOpeningLead(north);
        idle();
        AlertDialog wrong = (AlertDialog) shownDialog();
        assertTrue(text(wrong).contains("Notice Opening Lead Error"));
        // The negative button refuses the lead, leaving it empty and the page unchanged.
        wrong.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(wrong.isShowing());
        assertEquals("", lead(game));
        assertEquals("", js.GetGamePage("page-openinglead"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        js.NewOpeningLead(west);
        idle();
        AlertDialog strange = (AlertDialog) shownDialog();
        assertTrue(text(strange).contains("Notice Opening Leader Error"));
        // Accepting the warning keeps West's card as the lead and moves on to the tricks page.
        strange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(west, lead(game));
        assertEquals("page-numberoftricks-alt", js.GetGamePage(""));

        js.NewNumberOfTricks("9");
        // After the tricks are entered, the lead is edited to East's card, the correct leader.
        // That raises no dialog and returns to approval.
        js.EditOpeningLead();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        js.NewOpeningLead(east);
        idle();
        assertNull(shownDialog());
        assertEquals(east, lead(game));
        assertEquals("page-approve-board", js.GetGamePage(""));
    }

    /**
     * Throws a JSONException if CB, State or Lead is missing, because org.json's get methods do.
     */
    private static String lead(GameActivity game) throws Exception {
        return gameInfo(game).getJSONObject("CB").getJSONObject("State").getString("Lead");
    }

    // The round's results (1005) in BoardResultsDialog and the past boards in PastBoardResultsDialog,
    // each table's contract in its column
    @Test
    public void showsBoardResults() {
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        playBoard(js, "N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N", "TH", "10");
        waitFor("board 1 done", () -> server.results("TBL1").containsKey(1));
        // Results for the other tables are fed to the server as their tablets would report them,
        // with only contract and tricks.
        server.boardDone("TBL2", 1, played("N4S", "10"));
        server.boardDone("TBL3", 1, played("E3NX", "8"));
        server.boardDone("TBL4", 1, played("P00", ""));
        js.NextBoard();
        // With false the results open in the helper_dialog fragment; ShowResults(true) below opens
        // an ordinary dialog for past boards.
        js.ShowResults(false);
        waitFor("the results", () -> helperDialog(game) != null);
        String results = cells(helperDialog(game).getWindow().getDecorView());
        assertTrue(results, results.contains("Results for board 1"));
        // Each row reads table, board, score, an empty cell, contract and declarer. TBL1's N3N
        // with 10 tricks scores 430, and TBL2's 4♠ with 10 scores 420, its suit read from the
        // image. TBL3's doubled 3NT by East one down gives 100, and TBL4's passed-out board has no
        // score.
        assertTrue(results, results.contains("\n1\n1\n430\n\n3NT\n N\n") && results.contains("\n2\n1\n420\n\n4\n♠\n N\n")
                && results.contains("\n3\n1\n100\n\n3NT\nX E\n") && results.contains("\n4\n1\n\n\nPASS\n"));
        assertTrue(server.receivedCommands().contains(1005));
        helperDialog(game).dismiss();

        waitFor("board 2 dealt", () -> gameInfo(game).optBoolean("GameReady"));
        playBoard(js, "", "S2H", "TH", "9");
        waitFor("board 2 done", () -> server.results("TBL1").containsKey(2));
        js.NextBoard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        js.ShowResults(true);
        waitFor("the past results", () -> shownDialog() != null && text(shownDialog()).contains("results for T1"));
        String past = cells(shownDialog().getWindow().getDecorView());
        // The past results hold both boards TBL1 played, and board 2's S2H with 9 tricks scores
        // 140.
        assertTrue(past, past.contains("\n1\n1\n430\n\n3NT\n N\n") && past.contains("\n2\n1\n140\n\n2\n♥\n S\n"));
    }

    /** The State another table's tablet sends with its BoardDone. */
    private static JsonObject played(String contract, String tricks) {
        JsonObject state = new JsonObject();
        state.addProperty("Contract", contract);
        state.addProperty("Tricks", tricks);
        return state;
    }

    /** The texts of v as texts() gives them, with each suit image of a contract as its sign. */
    private static String cells(View v) {
        // Depth-first walk that appends each TextView's text and a newline. An ImageView's
        // drawable is matched by resource id against the four suit images in spade, heart,
        // diamond, club order and becomes that sign, while any other image adds nothing.
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            int suit = Arrays.asList(R.drawable.bn_spade_white, R.drawable.bn_heart, R.drawable.bn_diamond, R.drawable.bn_club_white).indexOf(res);
            return suit < 0 ? "" : "♠♥♦♣".charAt(suit) + "\n";
        }
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(cells(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    // The hand record of the board just played, or of the current board before any is played
    @Test
    public void showsTheHandRecord() throws Exception {
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        String distr = service.GetGameController().getCurrentGame().GetCurrentBoard().getDistr();
        StringBuilder northSpades = new StringBuilder();
        // Cards are rank then suit, and North's 13 cards fill characters 0 to 25. The loop
        // collects the ranks of North's spades in dealt order, so AS7S2H would give A7.
        for (int i = 0; i < 26; i += 2) {
            if (distr.charAt(i + 1) == 'S') {
                northSpades.append(distr.charAt(i));
            }
        }
        js.ShowHandRecord();
        idle();
        String record = text(helperDialog(game));
        // Before any board is played, the record is of the current board.
        assertTrue(record, record.contains("Board number 1 of 3 boards in round 1 of 2 rounds"));
        assertTrue(record, record.contains("North\n" + northSpades + "\n"));
        helperDialog(game).dismiss();

        playBoard(js, "N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N", "TH", "9");
        js.NextBoard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        js.ShowHandRecord();
        idle();
        // After board 1 is played and NextBoard called, the record still shows board 1, the board
        // just played.
        assertTrue(text(helperDialog(game)).contains("Board number 1 of 3"));
    }

    // The game menu shows the table and mode, its items answer, Return closes it
    @Test
    public void opensTheGameMenu() {
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        js.GameMenu();
        idle();
        Dialog menu = shownDialog();
        String info = text(menu);
        assertTrue(info, info.contains("Table T1 - Board 1") && info.contains("Mode: On/Off-line trial"));
        // A second GameMenu call while the menu is open brings back the same dialog rather than
        // opening another.
        js.GameMenu();
        idle();
        assertSame(menu, shownDialog());

        RecyclerView items = menu.findViewById(R.id.play_screen_menu_actions);
        item(items, "Round Eject Card Principle").performClick();
        idle();
        Dialog popUp = shownDialog();
        assertTrue(text(popUp).contains("Cards eject to all rounds controlled at Live screen manually"));
        popUp.dismiss();

        item(items, "Connection Details").performClick();
        // Tapping a row with sub-actions shows its own rvSubActions list, found again after item
        // lays the list out anew.
        RecyclerView sub = item(items, "Connection Details").findViewById(R.id.rvSubActions);
        assertEquals(View.VISIBLE, sub.getVisibility());
        item(sub, "Wi-Fi quality").performClick();
        idle();
        assertTrue(text(shownDialog()).contains("Wi-Fi quality: "));
        shownDialog().dismiss();

        ((AlertDialog) menu).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(menu.isShowing());
        js.GameMenu();
        idle();
        assertNotSame(menu, shownDialog());
    }

    // Off-line, the round's card eject option is chosen in DialogCardEjectOption
    @Test
    public void choosesTheCardEjectOption() throws Exception {
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        js.GameMenu();
        idle();
        RecyclerView items = shownDialog().findViewById(R.id.play_screen_menu_actions);
        item(items, "Off-line Menu items").performClick();
        RecyclerView offline = item(items, "Off-line Menu items").findViewById(R.id.rvSubActions);
        // Choosing off-line by hand asks for confirmation. Once confirmed, gameInfo flags that the
        // round's card eject option must be chosen.
        item(offline, "Select Off-line manually (unselect when On-line selected)").performClick();
        idle();
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the card eject option to be asked", () -> gameInfo(game).optBoolean("IsNeedCardEjectOption"));

        js.CardEjectOptions();
        idle();
        AlertDialog options = (AlertDialog) shownDialog();
        assertTrue(text(options).contains("Round Card Eject Options"));
        // Picking the server-control option and confirming clears that flag and sets
        // IsManualEject.
        options.findViewById(R.id.rb_eject_server_control).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the option set", () -> !gameInfo(game).optBoolean("IsNeedCardEjectOption"));
        assertTrue(gameInfo(game).optBoolean("IsManualEject"));
    }

    // The board status grid, and the re-deal dialog: Close keeps the last deal, "repeat last" forgets it
    @Test
    public void showsBoardStatusAndRedeals() {
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        PreferencesHelper prefs = PreferencesHelper.get(app);
        // Waits until a deal id is recorded and its distribution stored in the preferences, so the
        // re-deal dialog has a last deal to act on.
        waitFor("board 2 sent to the dealer", () -> service.getLastDealId() != 0 && prefs.containsDistribution(service.getLastDealId()));
        long dealId = service.getLastDealId();
        js.ShowBoardsInfo(false);
        idle();
        Dialog grid = shownDialog();
        assertTrue(text(grid).contains("Board info"));
        grid.dismiss();

        // With true, the re-deal dialog opens. Its neutral button3 closes it and keeps the stored
        // distribution.
        js.ShowBoardsInfo(true);
        idle();
        Dialog closed = shownDialog();
        closed.findViewById(android.R.id.button3).performClick();
        idle();
        assertFalse(closed.isShowing());
        assertTrue(prefs.containsDistribution(dealId));

        js.ShowBoardsInfo(true);
        idle();
        Dialog redeal = shownDialog();
        String shown = text(redeal);
        assertTrue(shown, shown.contains("Redeal a board") && shown.contains("Repeat last board"));
        // The positive button1 leads to a confirmation. Accepting it removes the stored
        // distribution and also closes the re-deal dialog.
        redeal.findViewById(android.R.id.button1).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) shownDialog();
        assertTrue(text(confirm).contains("Repeat board 1."));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.containsDistribution(dealId));
        assertFalse(redeal.isShowing());
    }

    private static View item(RecyclerView list, String title) {
        // The list is measured and laid out at 800 by 3000 pixels so that its rows exist. Only
        // laid-out children are searched, and the first row whose tvTitle matches is returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (t.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private static Dialog helperDialog(GameActivity game) {
        DialogFragment f = (DialogFragment) game.getFragmentManager().findFragmentByTag("helper_dialog");
        // Returns the helper_dialog fragment's dialog only while it is showing, and null
        // otherwise, so waitFor can poll it.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : f.getDialog();
    }
}
