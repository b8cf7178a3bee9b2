package com.caltalor.SpinnerApp;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.caltalor.SpinnerApp.distribution.DistributionHelper;
import com.caltalor.SpinnerApp.distribution.Player;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The game page's "AppGame" bridge. It forwards the page's calls to the game controller's current
 * JSInterface, and the page's links to GameActivity. With no JSInterface set (service not bound)
 * the calls do nothing and the queries return empty values.
 * <p>
 * The page calls arrive on the WebView's bridge thread. They are run on the main thread, because
 * the controller's callbacks go straight to the activity, which opens dialogs.
 */
public class GameJSInterface {
    private static final long MAIN_TIMEOUT_MS = 3000;

    private final GameActivity m_Activity;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private volatile GameController.JSInterface m_GameCtrlJSIF = null;

    public GameJSInterface(GameActivity activity) {
        m_Activity = activity;
    }

    public void SetGameCtrlJSIF(GameController.JSInterface jsInterface) {
        m_GameCtrlJSIF = jsInterface;
    }

    public GameController.JSInterface getJSInterface() {
        return m_GameCtrlJSIF;
    }

    /**
     * Actions decided on the Java side; GameActivity follows each with CallPlayAction, which
     * refreshes the page. "OpeningLeadDone" (with "Confirmed" as the force flag) and
     * "BiddingDone"/"Contract" come from the teacher confirmations, "VideoLink" from the video
     * selection. The JSON may use single quotes.
     */
    public void PlayAction(String json) {
        final JSONObject data;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            Logger.warn("PlayAction: bad JSON " + json);
            return;
        }
        run(jsif -> {
            if (data.has("VideoLink")) {
                // The viewer hands over a video id; a full address is opened as it is.
                String link = data.optString("VideoLink");
                m_Activity.openLink(link.contains("://") ? link : "https://www.youtube.com/watch?v=" + link);
            }
            if (data.has("OpeningLeadDone")) {
                applyLead(jsif, data.optString("OpeningLeadDone"), data.optBoolean("Confirmed", false));
            }
            if (data.has("BiddingDone") || data.has("Contract")) {
                jsif.NewBidding(data.optString("BiddingDone", ""), data.optString("Contract", ""));
            }
        });
    }

    // ---- queries -------------------------------------------------------------------------

    /**
     * The page to show, or "" when it is still oldPage.
     */
    @JavascriptInterface
    public String GetGamePage(final String oldPage) {
        return call(jsif -> jsif.GetGamePage(oldPage), "");
    }

    @JavascriptInterface
    public String JSONGameInfo() {
        return call(jsif -> jsif.JSONGameInfo().toString(), "{}");
    }

    @JavascriptInterface
    public boolean IsLastBoard() {
        return call(GameController.JSInterface::isCBLast, false);
    }

    // ---- scoring pages -------------------------------------------------------------------

    @JavascriptInterface
    public void BoardStart() {
        run(GameController.JSInterface::BoardStart);
    }

    /**
     * bidding is "N_1C-PASS-..." (dealer, then the calls) or "" when only the contract is entered;
     * contract is declarer, level, strain and X/XX, e.g. "S4HX", or "P00" when passed out.
     */
    @JavascriptInterface
    public void NewBidding(final String bidding, final String contract) {
        run(jsif -> jsif.NewBidding(bidding, contract));
    }

    /**
     * The auction so far; sent only in master/slave games, so the other tablet follows it.
     */
    @JavascriptInterface
    public void BiddingChanged(final String bidPart) {
        run(jsif -> jsif.BiddingChanged(null, bidPart));
    }

    @JavascriptInterface
    public void ChangeContractEntryType() {
        run(GameController.JSInterface::ChangeContractEntryType);
    }

    /**
     * lead is value and suit, e.g. "TH". With the game's lead check on, a card that is not in the
     * opening leader's hand is shown in the wrong-lead (declaring side) or strange-lead (leader's
     * partner) dialog first, and stored when the players accept it there.
     */
    @JavascriptInterface
    public void NewOpeningLead(final String lead) {
        run(jsif -> {
            int check = leadCheck(GameController.mGame, lead);
            if (check == 0) {
                applyLead(jsif, lead, false);
                return;
            }
            com.caltalor.SpinnerApp.dialog.Callback accepted = button -> {
                GameController.JSInterface current = m_GameCtrlJSIF;
                if (current != null) {
                    applyLead(current, lead, false);
                    m_Activity.CallPlayAction();
                }
            };
            if (check == 1) {
                m_Activity.StartWrongLeadDialog(accepted, 0);
            } else {
                m_Activity.StartStrangeLeadDialog(accepted, 0);
            }
        });
    }

    @JavascriptInterface
    public void NewNumberOfTricks(final String tricks) {
        run(jsif -> jsif.NewNumberOfTricks(tricks));
    }

    @JavascriptInterface
    public void NewApproveBoard() {
        run(GameController.JSInterface::NewApproveBoard);
    }

    @JavascriptInterface
    public void EditBidding() {
        run(GameController.JSInterface::EditBidding);
    }

    @JavascriptInterface
    public void EditOpeningLead() {
        run(GameController.JSInterface::EditOpeningLead);
    }

    @JavascriptInterface
    public void EditNumberOfTricks() {
        run(GameController.JSInterface::EditNumberOfTricks);
    }

    @JavascriptInterface
    public void PlayPrevPage() {
        run(GameController.JSInterface::PlayPrevPage);
    }

    /**
     * From the final-contract page: the next board's start page, or after the last board the
     * session results.
     */
    @JavascriptInterface
    public void NextBoard() {
        run(jsif -> {
            if (jsif.isCBLast()) {
                m_Activity.StartShowFinalResult();
            } else {
                jsif.SetUIState(GameController.UIState.UI_START);
                jsif.checkIfRoundIsChanging();
            }
        });
    }

    @JavascriptInterface
    public void ShowAlert(final String bidding) {
        run(jsif -> m_Activity.showAlert(bidding, jsif.alertOption()));
    }

    // ---- start page and toolbar ----------------------------------------------------------

    @JavascriptInterface
    public void SkipBoard() {
        run(jsif -> m_Activity.StartConfirmDialog(
                jsif.getSkipMessage(GameController.SkipMessageType.Board),
                button -> m_Activity.OnSkipBoardConfirmed()));
    }

    @JavascriptInterface
    public void SkipRound() {
        run(jsif -> m_Activity.StartConfirmDialog(
                jsif.getSkipMessage(GameController.SkipMessageType.Round),
                button -> m_Activity.onSkipCurrentRound()));
    }

    @JavascriptInterface
    public void SkipSession() {
        run(jsif -> m_Activity.StartConfirmDialog(
                jsif.getSkipMessage(GameController.SkipMessageType.Session),
                button -> m_Activity.onSkipCurrentSession()));
    }

    /**
     * Confirmed only when a board was skipped; otherwise GameActivity tells there is nothing to undo.
     */
    @JavascriptInterface
    public void UndoSkip() {
        run(jsif -> jsif.hasSkippedBoard(skipped -> {
            if (skipped) {
                m_Activity.StartConfirmDialog(jsif.getSkipMessage(GameController.SkipMessageType.UndoBoard),
                        button -> m_Activity.onUndoSkip());
            } else {
                m_Activity.onUndoSkip();
            }
        }));
    }

    @JavascriptInterface
    public void CardEjectOptions() {
        run(jsif -> m_Activity.onCardEjectOptions());
    }

    @JavascriptInterface
    public void CardEject() {
        run(jsif -> m_Activity.onCardEject());
    }

    /**
     * past: the previous board's results instead of the current round's.
     */
    @JavascriptInterface
    public void ShowResults(final boolean past) {
        run(jsif -> m_Activity.StartShowResult(past));
    }

    @JavascriptInterface
    public void ShowHandRecord() {
        run(jsif -> m_Activity.StartShowHandRecord());
    }

    /**
     * The board status grid; redeal: the grid with the repeat-board buttons.
     */
    @JavascriptInterface
    public void ShowBoardsInfo(final boolean redeal) {
        run(jsif -> {
            if (redeal) {
                m_Activity.showBoardsInfoDialogRedeal(false, GameController.mGame);
            } else {
                m_Activity.showBoardsInfoDialog(false);
            }
        });
    }

    @JavascriptInterface
    public void RegisterPlayers() {
        run(jsif -> {
            JSONObject players = jsif.GetPlayersInfoForRegistration();
            if (players != null) {
                m_Activity.StartRegisterPlayers(players);
            }
        });
    }

    /**
     * ns: swap the North-South pair, otherwise East-West.
     */
    @JavascriptInterface
    public void PlayerSwap(final boolean ns) {
        run(jsif -> m_Activity.StartPlayerSwap(jsif.GetBoardID(), ns,
                ns ? jsif.GetTeamNS() : jsif.GetTeamEW(), false));
    }

    @JavascriptInterface
    public void CallDirector() {
        run(jsif -> m_Activity.StartCallingDirector());
    }

    @JavascriptInterface
    public void GameMenu() {
        run(jsif -> m_Activity.onGameMenu());
    }

    @JavascriptInterface
    public void PublicResults() {
        run(jsif -> m_Activity.onPublicLink());
    }

    @JavascriptInterface
    public void VideoInstructions() {
        run(jsif -> m_Activity.openVideoInstruction());
    }

    /**
     * Answer to GetBoardTimerPosition: the top of the page's content, in CSS pixels (dp).
     */
    @JavascriptInterface
    public void SetBoardTimerPosition(int offset) {
        m_Activity.boardTimerPosition(offset);
    }

    // ---- helpers -------------------------------------------------------------------------

    private void applyLead(GameController.JSInterface jsif, String lead, boolean force) {
        jsif.NewOpeningLead(lead, force);
        jsif.openingLeadEntered();
    }

    /**
     * 0 when the lead is not checked or the card is in the opening leader's hand, 1 when it is in
     * the declaring side's hands, 2 when it is in the leader's partner's hand.
     */
    private static int leadCheck(Game game, String lead) {
        if (!game.isDoLeadCheck() || lead == null || lead.length() != 2) {
            return 0;
        }
        String distr = game.GetCurrentBoard().getDistr();
        if (distr == null || distr.length() != 104) {
            return 0;
        }
        Map<String, Player> hands = DistributionHelper.splitDistributionCards(distr);
        String declarer = DistributionHelper.getDeclarer(game);
        String leader = DistributionHelper.getLeader(declarer);
        if (!hands.containsKey(leader) || hands.get(leader).containsCard(lead)) {
            return 0;
        }
        if (hands.get(DistributionHelper.getLeader(DistributionHelper.getLeader(leader))).containsCard(lead)) {
            return 2;
        }
        return hands.get(declarer).containsCard(lead)
                || hands.get(DistributionHelper.getLeader(leader)).containsCard(lead) ? 1 : 0;
    }

    private interface Action {
        void run(GameController.JSInterface jsif);
    }

    private interface Query<T> {
        T get(GameController.JSInterface jsif);
    }

    private void run(final Action action) {
        call(jsif -> {
            action.run(jsif);
            return null;
        }, null);
    }

    /**
     * Runs the query on the main thread with the current JSInterface; fallback when there is none,
     * when it fails, or when the main thread does not answer within MAIN_TIMEOUT_MS.
     */
    private <T> T call(final Query<T> query, final T fallback) {
        Callable<T> callable = () -> {
            GameController.JSInterface jsif = m_GameCtrlJSIF;
            if (jsif == null) {
                Logger.dev("AppGame: no game controller");
                return fallback;
            }
            return query.get(jsif);
        };
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return callable.call();
            }
            FutureTask<T> task = new FutureTask<>(callable);
            m_Handler.post(task);
            return task.get(MAIN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.warn("AppGame call failed: " + e);
            return fallback;
        }
    }
}
