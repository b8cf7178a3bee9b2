package com.caltalor.SpinnerApp.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.GameJSInterface;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.entities.Game;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.server.TournamentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameSessionTest extends AppTest {

    // The director call raises the help request the status carries; the dialog's button withdraws it
    @Test
    public void callDirector() {
        GameActivity game = startGame();
        game.m_GameJSInterface.CallDirector();
        Dialog d = waitForShownDialog("Calling tournament director");
        assertTrue(service.IsHelpRequestPending());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(service.IsHelpRequestPending());
    }

    // Skip a board (stored as not played), then undo the skip; with nothing skipped there is nothing to undo
    @Test
    public void skipBoardAndUndo() throws Exception {
        GameActivity game = startGame();
        game.m_GameJSInterface.UndoSkip();
        idle();
        assertEquals("You have not skipped any board yet", ShadowToast.getTextOfLatestToast());

        game.m_GameJSInterface.SkipBoard();
        press(waitForShownDialog("You will skip board 1, next board will be 2."), DialogInterface.BUTTON_POSITIVE);
        waitFor("the skip done", () -> service.GetGameController().getCurrentGame().isSkipped());
        assertEquals(2, currentBoard(game));
        assertTrue(server.results("TBL1").get(1).get("NotPlayed").getAsBoolean());

        game.m_GameJSInterface.UndoSkip();
        press(waitForShownDialog("You will undo the skipped board 1"), DialogInterface.BUTTON_POSITIVE);
        waitFor("board 1 again", () -> currentBoard(game) == 1);
        assertFalse(server.results("TBL1").containsKey(1));
        assertTrue(server.receivedCommands().contains(4211));
    }

    // Skip the round (4210), then the rest of the session (4205)
    @Test
    public void skipRoundAndSession() throws Exception {
        GameActivity game = startGame();
        game.m_GameJSInterface.SkipRound();
        press(waitForShownDialog("You will skip round 1, next round will be 2."), DialogInterface.BUTTON_POSITIVE);
        waitFor("round 2", () -> currentBoard(game) == 4);
        assertEquals(3, server.results("TBL1").size());

        game.m_GameJSInterface.SkipSession();
        press(waitForShownDialog("You will skip the rest of boards in the session."), DialogInterface.BUTTON_POSITIVE);
        waitFor("all boards done", () -> server.results("TBL1").size() == 6);
        assertTrue(server.receivedCommands().contains(4205));
    }

    // A player found by search (1012) is registered by the number of the federation chosen
    @Test
    public void registerPlayerFoundBySearch() throws Exception {
        GameActivity game = startGame();
        openRegistrationMethods(game, R.id.item_north, "North");
        int bound = shadowOf(app).getBoundServiceConnections().size();
        clickText("Search player");
        press(waitForShownDialog("The user Nora Adams is already registered."), DialogInterface.BUTTON_POSITIVE);
        SearchView search = waitForShownDialog("To search a name").findViewById(R.id.search_view);
        search.setQuery("Sam Baker", true);
        clickText("Sam Baker");
        chooseItem(waitForShownDialog("DBF"), "DBF");
        waitFor("the registration", () -> "Sam Baker".equals(player(game, "TeamNS", "PlayerNE")));
        assertTrue(server.receivedCommands().containsAll(Arrays.asList(1012, 1004)));
        // The closed search dialog no longer holds the service
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    // Registering by a federation picked from the list asks again until a number is entered
    @Test
    public void registerPlayerByFederationNumber() throws Exception {
        GameActivity game = startGame();
        openRegistrationMethods(game, R.id.item_west, "West");
        clickText("Select another federation");
        press(waitForShownDialog("The user Wendy Evans is already registered."), DialogInterface.BUTTON_POSITIVE);
        chooseItem(waitForShownDialog("DBF number"), "DBF number");
        press(waitForShownDialog("Enter DBF member number:"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter DBF member number", ShadowToast.getTextOfLatestToast());
        Dialog number = waitForShownDialog("Enter DBF member number:");
        first(number.getWindow().getDecorView(), EditText.class, e -> true).setText("31");
        press(number, DialogInterface.BUTTON_POSITIVE);
        waitFor("the registration", () -> "Nora Clark".equals(player(game, "TeamEW", "PlayerSW")));
    }

    // A new user with an invalid e-mail is refused in the form, before any registration reaches the server
    @Test
    public void registerNewUserNeedsValidEmail() throws Exception {
        server.putGame("AllowRegistrationNewUser", true);
        GameActivity game = startGame();
        openRegistrationMethods(game, R.id.item_north, "North");
        clickText("New user");
        press(waitForShownDialog("is already registered."), DialogInterface.BUTTON_POSITIVE);
        Dialog form = waitForShownDialog("Email:");
        EditText email = first(form.getWindow().getDecorView(), EditText.class, e -> true);
        email.setText("not-an-address");
        press(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("The email isn't valid. Please enter a valid one", String.valueOf(email.getError()));
        assertTrue(form.isShowing());
        assertFalse(server.receivedCommands().contains(1004));
    }

    // With the server gone in on-line play the game pauses; reconnecting fails until it is back, then resumes
    @Test
    public void connectionProblemReconnect() throws Exception {
        GameActivity game = startGame();
        service.setUseOnlyOnline(true);
        server.stop();
        game.m_GameJSInterface.BoardStart();
        Dialog pause = waitForShownDialog("Please verify server connection");
        pause.findViewById(R.id.bt_cancel_game).performClick();
        waitFor("the failed reconnect", () -> !pause.isShowing());
        Dialog again = waitForShownDialog("Please verify server connection");
        server = TournamentServer.start(81);
        again.findViewById(R.id.bt_cancel_game).performClick();
        waitFor("the game resumed", () -> !again.isShowing());
        assertFalse(game.isFinishing());
    }

    // Stopping from the pause dialog closes the game screen
    @Test
    public void connectionProblemStop() throws Exception {
        GameActivity game = startGame();
        service.setUseOnlyOnline(true);
        server.stop();
        game.m_GameJSInterface.BoardStart();
        waitForShownDialog("Please verify server connection").findViewById(R.id.bt_stop).performClick();
        assertTrue(game.isFinishing());
    }

    // After the last board the end-of-session wizard shows the session result (1008); Finish closes the game
    @Test
    public void endOfSessionWizard() throws Exception {
        GameActivity game = startGame();
        game.m_GameJSInterface.SkipRound();
        press(waitForShownDialog("You will skip round 1"), DialogInterface.BUTTON_POSITIVE);
        waitFor("board 4", () -> currentBoard(game) == 4);
        skipBoard(game, 4);
        skipBoard(game, 5);
        playBoard(game);
        game.m_GameJSInterface.NextBoard();
        Dialog wizard = waitForShownDialog("End of session");
        assertTrue(texts(wizard.getWindow().getDecorView()).contains("N - S: 50.0%, rank 1"));
        assertTrue(server.receivedCommands().contains(1008));
        TextView finish = wizard.findViewById(R.id.bt_next);
        assertEquals("Finish", finish.getText().toString());
        finish.performClick();
        assertTrue(game.isFinishing());
    }

    // Swapping the N-S pair seats South's player North and North's South
    @Test
    public void swapPair() throws Exception {
        GameActivity game = startGame();
        game.m_GameJSInterface.PlayerSwap(true);
        waitFor("the swap", () -> "Sam Adams".equals(player(game, "TeamNS", "PlayerNE")));
        assertEquals("Nora Adams", player(game, "TeamNS", "PlayerSW"));
        assertTrue(server.receivedCommands().contains(1006));
    }

    // With a substitute in the pair, the swap dialog seats the player chosen for North (1006)
    @Test
    public void swapWithSubstitute() throws Exception {
        server.addTeamPlayer("TBL1", true, 19, "Tom");
        GameActivity game = startGame();
        game.m_GameJSInterface.PlayerSwap(true);
        Dialog d = waitForShownDialog("Pair 1 (Adams)");
        Spinner north = first(d.getWindow().getDecorView(), Spinner.class, s -> true);
        for (int i = 0; i < north.getCount(); i++) {
            if (String.valueOf(north.getItemAtPosition(i)).startsWith("Tom Adams")) {
                north.setSelection(i);
            }
        }
        idle();
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("Tom seated North", () -> "Tom Adams".equals(player(game, "TeamNS", "PlayerNE")));
        assertEquals("Sam Adams", player(game, "TeamNS", "PlayerSW"));
    }

    // Register North by name in the multiple registration dialog
    @Test
    public void registerPlayerByName() throws Exception {
        GameActivity game = startGame();
        game.m_GameJSInterface.RegisterPlayers();
        Dialog d = waitForShownDialog("North");
        View north = d.findViewById(R.id.item_north);
        ((TextView) north.findViewById(R.id.et_value)).setText("Zoe Zeta");
        north.findViewById(R.id.bt_ok).performClick();
        waitFor("the registration", () -> "Zoe Zeta".equals(player(game, "TeamNS", "PlayerNE")));
        assertTrue(server.receivedCommands().contains(1004));
    }

    // Back on the start page asks twice, then the game screen closes
    @Test
    public void stopGame() {
        GameActivity game = startGame();
        game.onBackPressed();
        press(waitForShownDialog("This will stop the active game!"), DialogInterface.BUTTON_POSITIVE);
        press(waitForShownDialog("Are you sure you want to do this?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    // With a leave-tournament option, stopping needs the password
    @Test
    public void stopGameNeedsPassword() {
        server.putGame("LeaveTournamentOption", 1);
        server.putGame("LeaveTournamentPass", "777");
        GameActivity game = startGame();
        stopWithPassword(game, "777");
        assertEquals("Password is not correct", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        stopWithPassword(game, "77758");
        assertTrue(game.isFinishing());
    }

    /** A teacher tournament (SesionType 8) with the given teaching options. */
    private void teacherSession(JsonObject teaching) {
        JsonObject logParams = new JsonObject();
        logParams.addProperty("UpdateFrequency", 3.0);
        logParams.addProperty("Teaching", 1);
        server.putConfig("LogParams", logParams);
        server.putGame("teaching", teaching);
        server.putGame("SesionType", 8);
    }

    // A teacher tournament loads the teacher's data for the board (4208) and shows its comment at the board start
    @Test
    public void teacherBoardComment() {
        JsonObject teaching = new JsonObject();
        teaching.addProperty("ShowCommentsBeforeEachBoard", true);
        teacherSession(teaching);
        GameActivity game = startGame();
        game.m_GameJSInterface.BoardStart();
        waitFor("the board comment", () -> game.getFragmentManager().findFragmentByTag("board-start-comments") != null
                && game.getFragmentManager().findFragmentByTag("board-start-comments").getView() != null);
        assertTrue(texts(game.getFragmentManager().findFragmentByTag("board-start-comments").getView()).contains("Board 1"));
        assertTrue(server.receivedCommands().contains(4208));
    }

    // In a teacher tournament the teacher's final bid and opening lead overrule the entered ones once confirmed
    @Test
    public void teacherOverrulesBidAndLead() {
        JsonObject teaching = new JsonObject();
        teaching.addProperty("OverruleFinalBid", true);
        teaching.addProperty("OverruleOpeningLead", true);
        teacherSession(teaching);
        JsonObject teacher = new JsonObject();
        teacher.addProperty("BidStr", "N_1S-PASS-4S-PASS-PASS-PASS");
        teacher.addProperty("FinalBid", "4SN");
        teacher.addProperty("SuggestedLeadCard", "KH");
        server.putTeachData(1, teacher);
        GameActivity game = startGame();
        GameJSInterface js = game.m_GameJSInterface;
        js.BoardStart();
        waitFor("the teacher's data", () -> "N4S".equals(game().teachingData().getFinalBid()));

        js.NewBidding("N_1NT-PASS-3NT-PASS-PASS-PASS", "N3N");
        press(waitForShownDialog("Confirm Teacher's final bid will overrule entered bid"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("N4S", game().GetCurrentBoard().GetState().GetContract());
        assertEquals("N_1S-PASS-4S-PASS-PASS-PASS", game().GetCurrentBoard().GetState().GetBiddingStr());

        // The first lead only marks the teacher's lead comments as offered; the lead entered again asks.
        js.NewOpeningLead("2C");
        js.NewOpeningLead("2C");
        press(waitForShownDialog("Confirm lead"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("KH", game().GetCurrentBoard().GetState().GetOpeningLead());
    }

    private Game game() {
        return service.GetGameController().getCurrentGame();
    }

    // The public results page of the tournament opens; when the server forbids it, a notice
    @Test
    public void publicResultsLink() {
        GameActivity game = startGame();
        game.m_GameJSInterface.PublicResults();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("localhost/public-results-details/TOUR1", view.getDataString());

        server.putConfig("AllowPublicResults", false);
        server.bumpConfigId();
        waitFor("the new config", () -> !service.getAppConfig().isAllowPublicResults());
        game.m_GameJSInterface.PublicResults();
        waitForShownDialog("Public results are not allowed!");
        assertEquals(null, shadowOf(game).getNextStartedActivity());
    }

    // Choosing a language opens its instruction video
    @Test
    public void videoInstructions() {
        GameActivity game = startGame();
        game.m_GameJSInterface.VideoInstructions();
        chooseItem(waitForShownDialog("English"), "English");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/watch?v=AmdJOSBIGlg", view.getDataString());
    }

    private static void stopWithPassword(GameActivity game, String password) {
        game.onBackPressed();
        press(waitForShownDialog("This will stop the active game!"), DialogInterface.BUTTON_POSITIVE);
        Dialog d = waitForShownDialog("Please enter password to confirm this action");
        ((TextView) d.findViewById(R.id.et_password)).setText(password);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private static int currentBoard(GameActivity game) {
        return gameInfo(game).optJSONObject("CB").optInt("BoardNum");
    }

    private static String player(GameActivity game, String team, String seat) {
        JSONObject t = gameInfo(game).optJSONObject("CB").optJSONObject(team);
        return t == null || t.optJSONObject(seat) == null ? null : t.optJSONObject(seat).optString("Name");
    }

    /** Re-enters a registered seat and opens the other registration methods for it. */
    private static void openRegistrationMethods(GameActivity game, int seat, String seatName) {
        game.m_GameJSInterface.RegisterPlayers();
        Dialog all = waitForShownDialog(seatName);
        all.findViewById(seat).findViewById(R.id.bt_delete_number).performClick();
        waitFor("the seat alone", () -> !all.isShowing());
        waitForShownDialog(seatName).findViewById(seat).findViewById(R.id.bt_other_search_options).performClick();
        idle();
    }

    private void skipBoard(GameActivity game, int board) {
        waitFor("the next board known", () -> service.GetGameController().getCurrentGame().GetNextBoard().GetBoardNum() == board + 1);
        game.m_GameJSInterface.SkipBoard();
        press(waitForShownDialog("You will skip board " + board + ", next board will be " + (board + 1)), DialogInterface.BUTTON_POSITIVE);
        waitFor("board " + (board + 1), () -> currentBoard(game) == board + 1);
    }

    /** Picks the entry of a list dialog. */
    private static void chooseItem(Dialog d, String item) {
        ListView list = ((AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        idle();
    }
}
