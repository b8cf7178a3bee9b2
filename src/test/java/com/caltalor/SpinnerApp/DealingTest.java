/*
 * Tests of dealing and board play through the game controller and the virtual dealer. Private
 * fields of the dealer, such as the last distribution and the live status, are reached by
 * reflection, either to read what was sent or to inject an error. The tests cover the cards and
 * deal id sent for the next board, and showing and restoring the deal-error dialog. They also
 * cover reconnecting after a lost dealer, holding a board on a server wait until it is released,
 * and scoring contracts with ScoreMeasurer. A @Before step resets the static game, so earlier
 * tests leave no game behind.
 */
package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.SystemClock;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.batch.ScoreMeasurer;
import com.caltalor.SpinnerApp.dialog.DealErrorDialog;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.entities.WaitStatus;
import com.caltalor.SpinnerApp.game_utils.CardUtils;
import com.caltalor.SpinnerApp.ui.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

public class DealingTest extends AppTest {

    /** The game is a static of the controller; a fresh process starts without one. */
    @Before
    public void noGameFromAnEarlierTest() {
        GameController.mGame = new Game();
    }

    // The virtual dealer gets the 52 cards of the board's Distr under the board's deal id, and deals it
    @Test
    public void dealsTheCardsOfTheBoard() {
        startGame();
        GameController controller = service.GetGameController();
        // After start, the current board's deal must already be confirmed by the dealer.
        assertTrue(controller.getCurrentGame().GetCurrentBoard().GetState().GetDealReceipt());
        Board next = controller.getCurrentGame().GetNextBoard();
        // The dealer is sent the next board ahead of play; the wait ends once its distribution
        // carries board 2.
        waitFor("the next board's distribution", () -> dealt().BoardNum.get() == 2);
        DealerProtocol.t_distribution dist = dealt();
        String distr = next.getDistr();
        Set<Integer> cards = new HashSet<>();
        for (int i = 0; i < 52; i++) {
            // Distr holds two characters per card, 104 in all, so card i is the pair at 2i,
            // converted by CardNum.
            assertEquals("card " + i, CardUtils.CardNum(distr.substring(2 * i, 2 * i + 2)), dist.Deal.Cards[i].get());
            cards.add((int) dist.Deal.Cards[i].get());
        }
        // All 52 values must be distinct, meaning each card is dealt once.
        assertEquals(52, cards.size());
        assertEquals(2, controller.GetBoardNumberFromDealID((int) dist.DealID.get()));
        // The high 16 bits of a DealID come from the table name's hash and the low bits give the
        // board number.
        assertEquals("TBL1".hashCode() & 0xFFFF0000, (int) dist.DealID.get() & 0xFFFF0000);
        // A DealID whose high half is not the table's is rejected with 0, even though its low half
        // reads 2.
        assertEquals(0, controller.GetBoardNumberFromDealID(0x12340002));
        waitFor("board 2 dealt", () -> controller.getCurrentGame().GetNextBoard().GetState().GetDealReceipt());
    }

    private DealerProtocol.t_distribution dealt() {
        // Checked reflection errors are wrapped as unchecked ones, so the helper can be called
        // inside waitFor lambdas.
        try {
            Field f = VirtualSpinner.class.getDeclaredField("mDist");
            f.setAccessible(true);
            return (DealerProtocol.t_distribution) f.get(service.m_Spinner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // A dealer error shows DealErrorDialog until the dealer clears it
    @Test
    public void showsAndHidesDealErrors() throws Exception {
        GameActivity game = startGame();
        DealerProtocol.t_SpinnerStatus status = dealerStatus();
        // Error code 94 is set directly on the status object the virtual dealer reports.
        status.Errorcode.set((short) 94);
        waitFor("the deal error dialog", () -> gameInfo(game).optInt("SpinnerError") == 94 && shownDialog() != null
                && text(shownDialog()).contains("Message: 94\nThe lid was opened when dealing"));
        Dialog error = shownDialog();
        status.Errorcode.set((short) 0);
        // Clearing the code both resets SpinnerError in the game info and closes the dialog.
        waitFor("the dialog to close", () -> gameInfo(game).optInt("SpinnerError") == 0 && !error.isShowing());

        // Made again from saved state, the dialog shows the same error
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        // A plain Activity hosts the dialog, so the recreate tests only the fragment's saved
        // state.
        DealErrorDialog.newInstance(94, null).show(host.get().getFragmentManager(), "deal_error_dialog");
        idle();
        host.recreate();
        idle();
        // The fragment is found again by the tag it was shown with.
        DialogFragment restored = (DialogFragment) host.get().getFragmentManager().findFragmentByTag("deal_error_dialog");
        assertTrue(text(restored.getDialog()).contains("Message: 94\nThe lid was opened when dealing"));
    }

    private DealerProtocol.t_SpinnerStatus dealerStatus() throws Exception {
        Field f = VirtualSpinner.class.getDeclaredField("m_status");
        f.setAccessible(true);
        // Returns the dealer's live status object, so changing its fields changes what the dealer
        // reports.
        return (DealerProtocol.t_SpinnerStatus) f.get(service.m_Spinner);
    }

    // A lost dealer shows DialogLostConnectionSimple and the app connects a dealer again
    @Test
    public void reconnectsALostDealer() throws Exception {
        startGame();
        // The old dealer is kept, so the test can check that a different one takes its place.
        Spinner lost = service.m_Spinner;
        // The dealer has just been polled, so the status sent on the loss does not restart it.
        Field polled = Spinner.class.getDeclaredField("mLastTimeStatus");
        polled.setAccessible(true);
        polled.set(lost, SystemClock.elapsedRealtime());
        lost.SetConnectionState(SpinnerInfo.ConnectionState.CONNECTION_LOST);
        idle();
        Dialog dialog = shownDialog();
        assertNotNull(dialog);
        assertTrue(text(dialog).contains("Dealer connection lost"));
        // After the loss, the service holds a new, connected dealer instance.
        assertNotSame(lost, service.m_Spinner);
        assertTrue(service.GetCurrentSpinnerInfo().IsConnected());
        waitFor("board 2 dealt by the new dealer", () -> service.GetGameController().getCurrentGame().GetNextBoard().GetState().GetDealReceipt());
    }

    // Server wait: a held wait keeps the board undealt, polled with its text, until the director releases it
    @Test
    public void serverWaitHoldsTheBoardUntilReleased() {
        Map<String, Object> wait = new HashMap<>();
        wait.put("WaitID", "W1");
        wait.put("WaitText", "Wait for start of round");
        wait.put("ServerWait", true);
        // HoldCards keeps board 1 from being dealt while the wait is active.
        wait.put("HoldCards", true);
        server.putWait(1, wait);
        GameActivity game = openGame();
        // Two or more 4204 commands show that the wait is polled repeatedly.
        waitFor("the wait polled twice", () -> Collections.frequency(server.receivedCommands(), 4204) >= 2);
        WaitStatus status = service.GetGameController().getCurrentGame().GetCurrentBoard().GetWait().GetStatus();
        assertFalse(status.IsWaitDone());
        assertEquals("Wait for start of round", status.GetInfoText());
        // GameReady stays false while the cards are held.
        assertFalse(gameInfo(game).optBoolean("GameReady"));

        server.releaseWait(1);
        // Releasing the wait on the server lets board 1 be dealt and the game become ready.
        waitFor("the first board dealt", () -> gameInfo(game).optBoolean("GameReady"));
        assertTrue(service.GetGameController().getCurrentGame().GetCurrentBoard().GetWait().GetStatus().IsWaitDone());
    }

    // ScoreMeasurer: N-S scores of made, doubled, redoubled and failed contracts by vulnerability
    @Test
    public void scoresContracts() throws Exception {
        // 4♠ made, N-S vulnerable: 4 × 30 = 120 trick points plus a 500 game bonus gives 620.
        assertEquals(620, score("N4S", 10, "NS"));
        assertEquals(-420, score("E4H", 10, "NS"));
        assertEquals(-200, score("S3NX", 8, "All"));
        // Redoubled 2♦ non-vulnerable with one overtrick: 160 + 300 game + 100 + 200 overtrick =
        // 760, scored against N-S.
        assertEquals(-760, score("W2DXX", 9, "None"));
        assertEquals(2220, score("N7N", 13, "All"));
        // N-S not vulnerable and doubled five down: 100 + 200 + 200 + 300 + 300 = 1100 against
        // N-S.
        assertEquals(-1100, score("S6SX", 7, "EW"));
        // A passed-out board, given with -1 tricks, scores 0.
        assertEquals(0, score("P00", -1, "None"));
        ScoreMeasurer measurer = new ScoreMeasurer();
        // A contract string that cannot be read gives -1 and sets wasError.
        assertEquals(-1, measurer.getResult(board("NXS", 9, "None")));
        assertTrue(measurer.wasError);
    }

    private static int score(String contract, int tricks, String vuln) throws Exception {
        ScoreMeasurer measurer = new ScoreMeasurer();
        int score = measurer.getResult(board(contract, tricks, vuln));
        // Asserting no error makes an unreadable contract fail here, instead of passing as a score
        // of -1.
        assertFalse(measurer.wasError);
        return score;
    }

    private static Board board(String contract, int tricks, String vuln) throws Exception {
        Board board = new Board();
        Field f = Board.class.getDeclaredField("Vuln");
        f.setAccessible(true);
        // Vuln has no setter, so it is written by reflection.
        f.set(board, vuln);
        board.GetState().SetContract(contract);
        board.GetState().SetNumberOfTricks(tricks);
        return board;
    }
}
