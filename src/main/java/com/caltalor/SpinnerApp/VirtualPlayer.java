package com.caltalor.SpinnerApp;

import android.os.Handler;
import android.os.Looper;

import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.logging.Logger;

/**
 * Developer-mode player. While playing it makes, every STEP_MS, the next entry a person would make
 * on the game page, through the same JSInterface calls: start the dealt board, 1NT by the dealer
 * followed by three passes (or that contract on the contract page), the opening leader's first
 * card, 7 tricks, approve, then on to the next board. After each entry the play callback runs,
 * which the service turns into VIRTUAL_PLAYER_EVENT so the page refreshes. It stops by itself
 * once the last board is approved.
 */
public class VirtualPlayer {
    private static final long STEP_MS = 2000;
    private static final String SEATS = "NESW";

    private final GameController m_GameController;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private Runnable m_PlayCallback = null;
    private boolean m_Playing = false;

    private final Runnable m_Step = new Runnable() {
        @Override
        public void run() {
            m_Handler.removeCallbacks(this);
            if (!m_Playing) {
                return;
            }
            boolean played = false;
            try {
                played = playNext();
            } catch (Throwable e) {
                // Half-loaded games (no board, no permissions yet) are tried again next step.
                Logger.warn("VirtualPlayer: " + e);
            }
            if (played && m_PlayCallback != null) {
                m_PlayCallback.run();
            }
            if (m_Playing) {
                m_Handler.postDelayed(this, STEP_MS);
            }
        }
    };

    public VirtualPlayer(GameController gameController) {
        m_GameController = gameController;
    }

    public void setPlayCallback(Runnable callback) {
        m_PlayCallback = callback;
    }

    public boolean isPlaying() {
        return m_Playing;
    }

    public void start() {
        if (m_Playing) {
            return;
        }
        Logger.info("VirtualPlayer start");
        m_Playing = true;
        m_Handler.post(m_Step);
    }

    public void stop() {
        Logger.info("VirtualPlayer stop");
        m_Playing = false;
        m_Handler.removeCallbacks(m_Step);
    }

    /**
     * One entry on the page the controller shows now. Returns false when there was nothing to do
     * (no game, board not dealt yet).
     */
    private boolean playNext() {
        GameController.GameState gameState = m_GameController.GetGameState();
        if (gameState != GameController.GameState.GS_READY && gameState != GameController.GameState.GS_BOARDS_DONE) {
            return false;
        }
        Board board = m_GameController.getCurrentGame().GetCurrentBoard();
        if (board == null || !board.IsValid()) {
            return false;
        }
        GameController.JSInterface jsif = m_GameController.getJSInterface();
        String page = jsif.GetGamePage(null);
        String dealer = board.getDealer();
        switch (page) {
            case "page-start":
                // Same test as the page's start button
                if (board.GetState().GetApproved() || !jsif.JSONGameInfo().optBoolean("GameReady")) {
                    return false;
                }
                jsif.BoardStart();
                break;
            case "page-bidding":
                jsif.NewBidding(dealer + "_1NT-PASS-PASS-PASS", dealer + "1N");
                break;
            case "page-contract":
                jsif.NewBidding("", dealer + "1N");
                break;
            case "page-openinglead":
                jsif.NewOpeningLead(leadCard(board), true);
                jsif.openingLeadEntered();
                break;
            case "page-numberoftricks":
            case "page-numberoftricks-alt":
                jsif.NewNumberOfTricks("7");
                break;
            case "page-approve-board":
                jsif.NewApproveBoard();
                break;
            case "page-final-contract":
                if (m_GameController.isCurrentBoardLast()) {
                    Logger.info("VirtualPlayer: last board played");
                    stop();
                    return false;
                }
                jsif.SetUIState(GameController.UIState.UI_START);
                jsif.checkIfRoundIsChanging();
                break;
            default:
                return false;
        }
        Logger.dev("VirtualPlayer: " + page + " board " + board.GetBoardNum());
        return true;
    }

    /**
     * The first card of the opening leader (left of the declarer) in the deal, e.g. "KS".
     */
    private static String leadCard(Board board) {
        String contract = board.GetState().GetContract();
        String distr = board.getDistr();
        int declarer = SEATS.indexOf(contract.isEmpty() ? board.getDealer() : contract.substring(0, 1));
        int leader = (declarer + 1) % 4;
        if (declarer < 0 || distr == null || distr.length() < (leader + 1) * 26) {
            return "2C";
        }
        return distr.substring(leader * 26, leader * 26 + 2);
    }
}
