package com.caltalor.SpinnerApp.batch;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import stubs.server.TournamentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfflinePlayTest extends AppTest {

    // J45: a board played off-line is kept in the batch cache and reaches the server (24202 / 24203) when going on-line
    @Test
    public void offlineBoardIsSynchronised() throws Exception {
        GameActivity game = startGame();
        game.m_GameJSInterface.GameMenu();
        clickText("Off-line Menu items");
        clickText("Select Off-line manually");
        press(waitForDialog("Are you sure?"), DialogInterface.BUTTON_POSITIVE);
        waitFor("off-line play", () -> service.isBatchModeEnabled() && service.getGameServer() instanceof OfflineGameServer);
        press(waitForDialog("Off-line Menu items"), DialogInterface.BUTTON_NEUTRAL);

        playBoard(game);
        waitFor("board 2", () -> gameInfo(game).optJSONObject("CB").optInt("BoardNum") == 2);
        File[] cached = new File(app.getFilesDir(), "batch_cache").listFiles(f -> new File(f, "played_boards/1").isFile());
        assertEquals(1, cached.length);
        assertFalse(server.results("TBL1").containsKey(1));

        // A sync without the server fails: the board stays cached and the game stays off-line.
        server.stop();
        goOnline(game);
        waitFor("the failed sync", () -> "Failed to synchronise boards".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(cached[0], "played_boards/1").isFile());
        assertTrue(service.isBatchModeEnabled());

        server = TournamentServer.start(81);
        goOnline(game);
        waitFor("board 1 on the server", () -> server.results("TBL1").containsKey(1));
        JsonObject board1 = server.results("TBL1").get(1);
        assertEquals("N3N", board1.get("Contract").getAsString());
        assertEquals("9", board1.get("Tricks").getAsString());
        assertTrue(server.receivedCommands().containsAll(Arrays.asList(24202, 24203)));
        waitFor("on-line again", () -> !service.isBatchModeEnabled() && !service.hasPlayedBoards());
        // Synced once: the failed try sent nothing and the board left the cache.
        assertEquals(1, Collections.frequency(server.receivedCommands(), 24203));
        assertFalse(new File(cached[0], "played_boards/1").exists());
    }

    private static void goOnline(GameActivity game) {
        game.m_GameJSInterface.GameMenu();
        clickText("Switch from manual Off-line to On/Off-line");
        press(waitForDialog("Synchronisation will be started before go to online"), DialogInterface.BUTTON_POSITIVE);
    }

    private static void playBoard(GameActivity game) {
        waitFor("the board dealt", () -> gameInfo(game).optBoolean("GameReady"));
        game.m_GameJSInterface.BoardStart();
        game.m_GameJSInterface.NewBidding("", "N3N");
        game.m_GameJSInterface.NewOpeningLead("TH");
        game.m_GameJSInterface.NewNumberOfTricks("9");
        game.m_GameJSInterface.NewApproveBoard();
        idle();
    }

    /** Clicks the shown view whose text starts with text, in any showing dialog. */
    private static void clickText(String text) {
        View[] found = new View[1];
        waitFor("\"" + text + "\" shown", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                View v = d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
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

    private static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** The last shown dialog, still showing, whose texts contain text. */
    private static Dialog waitForDialog(String text) {
        Dialog[] found = new Dialog[1];
        waitFor("a dialog with \"" + text + "\"", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }
}
