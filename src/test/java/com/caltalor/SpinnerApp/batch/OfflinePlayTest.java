/*
 * Checks offline play through the game menu. Switching offline makes the service use an
 * OfflineGameServer, and a played board is then stored under batch_cache. The first attempt to go
 * back online runs with the server stopped: the sync fails and the board stays cached. After the
 * stub server is restarted, going online sends the board with 24202 and 24203 exactly once and
 * empties the cache. goOnline repeats the menu steps and confirmation that both attempts need.
 */
package com.caltalor.SpinnerApp.batch;

import android.content.DialogInterface;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import stubs.server.TournamentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfflinePlayTest extends AppTest {

    // A board played off-line is kept in the batch cache and reaches the server (24202 / 24203) when going on-line
    @Test
    public void offlineBoardIsSynchronised() throws Exception {
        GameActivity game = startGame();
        game.m_GameJSInterface.GameMenu();
        clickText("Off-line Menu items");
        clickText("Select Off-line manually");
        press(waitForShownDialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        waitFor("off-line play", () -> service.isBatchModeEnabled() && service.getGameServer() instanceof OfflineGameServer);
        // The neutral button closes the off-line menu that is still open after the switch.
        press(waitForShownDialog("Off-line Menu items"), DialogInterface.BUTTON_NEUTRAL);

        playBoard(game);
        waitFor("board 2", () -> gameInfo(game).optJSONObject("CB").optInt("BoardNum") == 2);
        // Looks for cache folders holding a file for board 1; exactly one must exist.
        File[] cached = new File(app.getFilesDir(), "batch_cache").listFiles(f -> new File(f, "played_boards/1").isFile());
        assertEquals(1, cached.length);
        assertFalse(server.results("TBL1").containsKey(1));

        // A sync without the server fails: the board stays cached and the game stays off-line.
        server.stop();
        goOnline(game);
        waitFor("the failed sync", () -> "Failed to synchronise boards".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(cached[0], "played_boards/1").isFile());
        assertTrue(service.isBatchModeEnabled());

        // The field is pointed at the new server, so the assertions below query it.
        server = TournamentServer.start(81);
        goOnline(game);
        waitFor("board 1 on the server", () -> server.results("TBL1").containsKey(1));
        JsonObject board1 = server.results("TBL1").get(1);
        assertEquals("N3N", board1.get("Contract").getAsString());
        assertEquals("9", board1.get("Tricks").getAsString());
        assertTrue(server.receivedCommands().containsAll(Arrays.asList(24202, 24203)));
        // Going online ends only once batch mode is off and no played boards are left.
        waitFor("on-line again", () -> !service.isBatchModeEnabled() && !service.hasPlayedBoards());
        // Synced once: the failed try sent nothing and the board left the cache.
        assertEquals(1, Collections.frequency(server.receivedCommands(), 24203));
        assertFalse(new File(cached[0], "played_boards/1").exists());
    }

    /**
     * Opens the game menu, picks the switch back to online, and confirms that sync runs first.
     */
    private static void goOnline(GameActivity game) {
        game.m_GameJSInterface.GameMenu();
        clickText("Switch from manual Off-line to On/Off-line");
        press(waitForShownDialog("Synchronisation will be started before go to online"), DialogInterface.BUTTON_POSITIVE);
    }
}
