/*
 * Drives the on-screen guidance for a teaching game session. The constructor reads the session's
 * server option once and shows a shared info fragment for the V1 and V2 options. Service events
 * then rewrite that fragment's text and button, so each event handler overwrites what the previous
 * one set. Comment dialogs for games, boards, players, bids and leads are built on demand from the
 * current game's teaching data, gated by the server option and the teaching config flags. Buttons
 * on newly shown comment fragments are wired after a short delay posted on a handler.
 */
package com.caltalor.teaching;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.caltalor.SpinnerApp.DealerProtocol;
import com.caltalor.SpinnerApp.GameController;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.dialog.GridableDialogBuilder;
import com.caltalor.SpinnerApp.dialog.TeachingDialogBuilder;
import com.caltalor.SpinnerApp.dialog.endofsession.Side;
import com.caltalor.SpinnerApp.entities.Game;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.teaching.screen_controller.TeachingDataResponse;
import com.caltalor.utilities.FragmentUtils;
import com.caltalor.utilities.GameUtils;
import com.caltalor.utilities.HtmlImageAlertDialogWrapper;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import static com.caltalor.teaching.TeachingServerOption.V1;
import static com.caltalor.teaching.TeachingServerOption.V2;
import static com.caltalor.teaching.TeachingServerOption.V3;
import static com.caltalor.teaching.TeachingServerOption.V5;
import static com.caltalor.teaching.TeachingServerOption.V6;

public class TeachingInteractorImpl implements TeachingInteractor {

    /**
     * Placeholder shown in the bid dialog when the teacher left no bidding comment.
     */
    private static final String NO_COMMENTS_ADDED = "[No comments added]";
    /**
     * Milliseconds to wait after showing a comment fragment before its OK button is made visible
     * and wired.
     */
    private static final int BT_OK_SHOWING_DELAY = 250;

    private final Context context;
    private final SpinnerService service;
    /**
     * Used for every fragment transaction here, including removing comment fragments when their OK
     * button is pressed.
     */
    private FragmentManager manager;
    private final InteractorCallback callback;
    /**
     * Shared handler used only for the delayed button setup in showBoardEndComments; the other
     * methods create their own handlers.
     */
    private final Handler handler;
    private GameController controller;
    /**
     * Single shared fragment created in the constructor; for V1 and V2 it is shown and then
     * repeatedly updated by the event handler and the instruction methods.
     */
    private TeachingInfoFragment infoFragment;
    /**
     * Parsed once from the current game's teaching config, so a config change after construction
     * is not seen here.
     */
    private TeachingServerOption version;

    /**
     * Set by useBatch; on the last board it decides whether "Finish game" leads to a board sync
     * step or finishes the activity directly.
     */
    private boolean mbUseBatch = false;

    private String mBackup = null;

    public TeachingInteractorImpl(Context context,
                                  SpinnerService service,
                                  FragmentManager manager,
                                  InteractorCallback callback) {
        handler = new Handler();
        this.context = context;
        this.service = service;
        this.manager = manager;
        // The current game must already exist here, because its teaching config is read on the
        // next statements to pick the version.
        this.controller = service.GetGameController();
        this.callback = callback;

        version = TeachingServerOption.from(controller.getCurrentGame().teachingConfig().getVersion());

        String initMessage = "The teaching set have been started - please follow instructions";

        infoFragment = TeachingInfoFragment.newInstance(initMessage);
        // Only V1 and V2 show the info fragment; it is posted with a one second delay, and any
        // exception while posting is swallowed.
        if (version == V1 || version == V2) {
            try {
                Runnable myRunnable = () -> FragmentUtils.showFragment(manager, infoFragment, "mainInfoFragment");
                Handler myHandler = new Handler();
                myHandler.postDelayed(myRunnable, 1000);
            } catch (Exception ignore) {
                //Ignore
            }
        }

        // One callback dispatches every service event; events not listed below are ignored.
        service.RegisterEventCallback(event -> {
            if (event == Event.DEALING_PROGRESS_CHANGED) {
                // Progress is only shown for V1 and V2, the options that display infoFragment.
                if (version != V1 && version != V2) return;
                if (infoFragment == null) return;

                DealerProtocol.t_SpinnerStatus dealerStatus = controller.getDealer().GetInfo().m_Status;
                int ejectedBoardID = controller.getCurrentGame().GetCurrentBoard().GetBoardNum();
                int dealtId = controller.GetDealID(ejectedBoardID);

                // Example: the dealer reports progress 12 while its current board UID differs from
                // the deal ID of the current board, so only the progress line becomes "Have just
                // dealt card 12"; once the IDs match, the whole content is replaced with the
                // waiting text and the button is hidden.
                short value = dealerStatus.DealProgress.get();
                if (value != 0) {
                    String progressText = "Have just dealt card " + value;
                    String completeText = "Dealing cards, please wait...\n\n" + progressText;
                    if (dealerStatus.CurrentBoardUID.get() != dealtId) {
                        infoFragment.setDealingProgress(progressText);
                    } else {
                        infoFragment.setContent(completeText);
                        infoFragment.setButtonVisible(false);
                    }
                } else {
                    // Zero progress clears the progress line and leaves the rest of the content.
                    infoFragment.setDealingProgress("");
                }
            } else if (event == Event.TEACHING_BOARD_STARTED) {
                showPressOKWhenPlayedTheBoard();
            } else if (event == Event.TEACHING_EJECT_ONLY) {
                showEjectFirstDeck();
            } else if (event == Event.SHOW_INSTRUCTIONS) {
                // The instruction and final results events both show the same insert card
                // instruction with no extra note.
                showInsertCardInstruction("");
            } else if (event == Event.SHOW_FINAL_RESULTS) {
                showInsertCardInstruction("");
            } else if (event == Event.SHOW_BEFORE_BOARD_COMMENTS) {
                showBoardStartComments();
            }
        });
    }

    private void handleFinalResultsEvent() {
    }

    @Override
    public void useBatch() {
        // Only switches batch mode on; nothing here switches it off.
        mbUseBatch = true;
    }

    @Override
    public void showBeforeAfterGameComments(boolean after) {
        // Show the message by FragmentUtils
        Game game = service.GetGameController().getCurrentGame();

        // The loader must have the game server set before isTeachingPresented and load are called.
        TeachingLoader teachingLoader = TeachingLoader.INSTANCE;
        teachingLoader.setGameServer(service.getGameServer());

        // If teaching data is not loaded yet, loading is started and this method re-runs itself
        // with the same flag once loading completes; the code below runs only after the loader
        // reports the data as present.
        if(!teachingLoader.isTeachingPresented(game)) {
            teachingLoader.load(game, () -> showBeforeAfterGameComments(after));
            return;
        }
        int titleRes = after ? R.string.caption_comments_to_game_played : R.string.caption_comments_to_game;
        String title = service.getString(titleRes).toUpperCase();
        TeachingDataResponse teachingData = game.teachingData();
        boolean showDialog;
        String message;
        if (after) {
            showDialog = game.teachingConfig().getShowCommentsAfterGame();
            message = teachingData.getCommentAfterGame();
        } else {
            showDialog = game.teachingConfig().getShowCommentsBeforeGame();
            message = teachingData.getCommentBeforeGame();
        }

        // V1 shows no game comments at all.
        boolean supportsComments = version != V1;

        // Nothing is shown when the config flag for this side of the game is off, the comment is
        // null or empty, or the option is V1.
        if (!showDialog || empty(message) || !supportsComments) return;
        // A new fragment is created per call, separate from the shared infoFragment; the title and
        // comment are joined with HTML line breaks.
        TeachingInfoFragment infoFragment = TeachingInfoFragment.newInstance(title + "<br/><br/>" + message);
        FragmentUtils.showFragment(manager, infoFragment, "gameComments");

        Handler ha = new Handler();
        // The OK button removes this fragment with a plain commit.
        ha.postDelayed(() -> {
            infoFragment.setButtonVisible(true);
            infoFragment.setButton("OK", (view) -> manager.beginTransaction().remove(infoFragment).commit());
        }, BT_OK_SHOWING_DELAY);
    }

    @Override
    public void showBoardStartComments() {
        boolean supportsComments = version != V1;

        Game game = service.GetGameController().getCurrentGame();
        boolean showComment = game.teachingConfig().getShowBeforeEachBoard();

        // The message is built before the checks below; for board 3 the heading ends in "#3"
        // followed by the uppercased played caption.
        String message = service.getString(R.string.title_before_comments_to_board).toUpperCase();
        message += " #" + game.GetCurrentBoard().GetBoardNum();
        message += " " + service.getString(R.string.part_played).toUpperCase();
        message += "\n\n";
        message += game.teachingData().getCommentBoard();

        // Returns without showing anything when the option is V1, the before-board config flag is
        // off, or the board comment is empty.
        if (!supportsComments || !showComment || empty(game.teachingData().getCommentBoard())) {
            return;
        }

        TeachingInfoFragment teaching = TeachingInfoFragment.newInstance(message);
        FragmentUtils.showFragmentSafely(manager, teaching, "board-start-comments");
        new Handler().postDelayed(() -> {
            teaching.setButtonVisible(true);
            teaching.setButton("OK", (v) -> manager.beginTransaction().remove(teaching).commit());
        }, BT_OK_SHOWING_DELAY);
    }

    private static void dismissBoardStartComments(FragmentTeaching dialogFragment, View clickedView) {
        dialogFragment.dismiss();
    }

    @Override
    public void showBoardEndComments(View.OnClickListener listener) {
        boolean supportsComments = version != V1;

        Game game = service.GetGameController().getCurrentGame();
        boolean showComment = game.teachingConfig().getShowAfterEachBoard();

        String message = service.getString(R.string.title_after_comments_to_board).toUpperCase();
        message += " #" + game.GetCurrentBoard().GetBoardNum();
        message += " " + service.getString(R.string.part_played).toUpperCase();
        message += "\n\n";
        message += game.teachingData().getCommentPostMortem();

        // When nothing will be shown, the listener is invoked at once with a null view so the
        // caller's next step still happens; listeners must therefore accept a null view.
        if (!supportsComments || !showComment || empty(game.teachingData().getCommentPostMortem())) {
            if (listener != null) {
                listener.onClick(null);
            }
            return;
        }

        TeachingInfoFragment teaching = TeachingInfoFragment.newInstance(message);
        FragmentUtils.showFragment(manager, teaching, "board-end-comments");
        // Example: with a listener on the last board the button reads "Finish", on earlier boards
        // "OK, play the next board"; without a listener it reads "OK".
        String finishLabel = controller.isCurrentBoardLast() ? "Finish" : "OK, play the next board";
        final String confirmLabel = listener == null ? "OK" : finishLabel;

        handler.postDelayed(() -> {
            teaching.setButtonVisible(true);
            // Pressing the button runs the listener first, then removes the fragment.
            teaching.setButton(listener == null ? "OK" : confirmLabel, (v) -> {
                if (listener != null) {
                    listener.onClick(v);
                }
                manager.beginTransaction().remove(teaching).commit();
            });
        }, BT_OK_SHOWING_DELAY);
    }

    private static void dismissBoardEndComments(FragmentTeaching dialogFragment, View clickedView) {
        dialogFragment.dismiss();
    }

    @Override
    public void showEjectFirstDeck() {
        // Any option other than V1 or V2 ejects straight away with no UI; V1 and V2 instead put an
        // eject button on infoFragment.
        boolean isIntegratedVersion = version == V1 || version == V2;
        if (!isIntegratedVersion) {
            service.GetGameController().getDealer().Eject();
        } else {
            String message = "The deck has been inserted.\n\nDealer is ready\n\nClick 'EJECT CARDS' " +
                    "to eject board number " + service.GetGameController().getCurrentGame().GetCurrentBoard().GetBoard();

            //Only update the UI for dialog based dealer
            {
                //infoFragment is instantiated at the constructor of this class and therefore
                //null should not be a problem.
                //If it is, then this is definitely broken.
                if (infoFragment == null) return;

                // The button ejects, then disables itself and changes its caption, so a second
                // eject cannot come from the same button.
                infoFragment.setButton("EJECT CARDS", (view) -> {
                    controller.getDealer().Eject();
                    view.setEnabled(false);
                    ((Button) view).setText(R.string.caption_clicked);
                });
                infoFragment.setButtonVisible(true);
                infoFragment.setContent(message);
            }
        }
    }

    private boolean empty(String str) {
        // True for both null and zero-length strings.
        return TextUtils.isEmpty(str);
    }

    @Override
    public void showInsertCardInstruction(@NotNull String comment) {
        String replaceWith = "Insert card instructions".toUpperCase();
        String message = replaceWith + "\n\nPlease open the lid\n\nInsert a deck of cards\n\nClose the lid";

        if (!empty(comment)) {
            message += "\n\n" + comment;
        }

        //Only update the UI for dialog based dealer
        {
            //infoFragment is instantiated at the constructor of this class and therefore
            //null should not be a problem.
            //If it is, then this is definitely broken.
            if (infoFragment == null) return;

            // If the button is hidden, the text is replaced and the button stays hidden; otherwise
            // the button is reconfigured depending on whether this is the last board.
            if (!infoFragment.isButtonVisible()) {
                infoFragment.setButtonVisible(false);
                infoFragment.setContent(message);
            } else {
                Game game = controller.getCurrentGame();
                // The board counts as last when its index equals the total board count.
                boolean lastBoard = game.GetCurrentBoard().getBoardIndex() == game.GetTotalBoards();

                if (lastBoard) {
                    // Marks the last board before the finish button is offered.
                    game.GetCurrentBoard().setForceBiddingClick(true);
                    if (mbUseBatch) {
                        // Batch mode splits finishing into two presses: the first shows the sync
                        // instruction and swaps in a "Synchronise" button, whose press disables
                        // the button and asks the callback to sync boards, finishing the activity
                        // when the result arrives.
                        infoFragment.setButton("Finish game", (view) -> {
                            infoFragment.setContent(context.getResources().getString(R.string.instruction_board_sync));
                            infoFragment.setButton("Synchronise", (syncView) -> {
                                // view is the button captured from the first press, not syncView.
                                view.setEnabled(false);
                                callback.onSyncBoards(result -> infoFragment.getActivity().finish());
                            });
                        });
                    } else {
                        // If no batch we terminator the game witout syncing the boards
                        // but just going back to the main screen
                        infoFragment.setButton("Finish game", (view) -> infoFragment.getActivity().finish());
                    }

                } else {
                    infoFragment.setButtonText("OK");
                }
                // Enables the button on both branches; showPressOKWhenPlayedTheBoard leaves it
                // disabled until this point.
                infoFragment.setButtonEnable(true);
            }
        }
    }

    @Override
    public void finishTeachingGame() {
        Game game = controller.getCurrentGame();
        if (game != null) {
            TeachingConfig config = game.teachingConfig();
            // V3.to(V3) is the numeric code 2, so final results are requested for config versions
            // 2 and above, that is V3 onward; a missing game or config does nothing.
            if (config != null && config.getVersion() >= V3.to(V3)) {
                controller.requestFinalShowFinalResults();
            }
        }
    }

    @Override
    public void showEachPlayerComments(@NotNull Context context) {
        Game game = service.GetGameController().getCurrentGame();
        TeachingDataResponse teachingResponse = game.teachingData();

        // The dialog needs at least one non-empty comment among the four seats.
        boolean noComments = empty(teachingResponse.getCommentNorth()) &&
                empty(teachingResponse.getCommentSouth()) &&
                empty(teachingResponse.getCommentEast()) &&
                empty(teachingResponse.getCommentWest());

        // Only V5 and V6 show per-player comments.
        boolean compatible = version == V5 || version == V6;

        if (compatible && !noComments) {
            // String concatenation turns each converted comment into its plain text, so HTML
            // styling is dropped and only the words remain.
            String message = "Player N: " + fromHtml(teachingResponse.getCommentNorth()) + "\n\n";
            message += "Player S: " + fromHtml(teachingResponse.getCommentSouth()) + "\n\n";
            message += "Player E: " + fromHtml(teachingResponse.getCommentEast()) + "\n\n";
            message += "Player W: " + fromHtml(teachingResponse.getCommentWest());

            new TeachingDialogBuilder(context)
                    .setTitle("Comments to players".toUpperCase())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).create().show();
        }
    }

    private Spanned fromHtml(String comment) {
        return Html.fromHtml(comment);
    }

    @Override
    public void showPressOKWhenPlayedTheBoard() {
        Game currentGame = service.GetGameController().getCurrentGame();
        boolean isIntegratedVersion = version == V1 || version == V2;
        // Only V1 and V2 use this prompt.
        if (!isIntegratedVersion) return;

        String message;
        //infoFragment is instantiated at the constructor of this class and therefore
        //null should not be a problem.
        //If it is, then this is definitely broken.
        if (infoFragment == null) return;

        // The button is shown disabled with the "Wait" caption; showInsertCardInstruction enables
        // it later.
        infoFragment.setButtonVisible(true);
        infoFragment.setButtonEnable(false);
        infoFragment.setButton("Wait", (view) -> {
            // Pressing it marks the board, then hides the button, passing a runnable that shows
            // the insert instructions with a note about ejecting dealt cards.
            currentGame.GetCurrentBoard().setForceBiddingClick(true);
            Runnable callback = () -> showInsertCardInstruction("Please note: Dealt cards will be " +
                    "ejected after the next cards deck have been inserted");
            infoFragment.setButtonVisible(false, callback);
        });

        message = "When finished playing board " + currentGame.GetCurrentBoard().GetBoardNum() + ", " +
                "wait until next deck of cards has been dealt and " +
                "you can press OK to insert the cards as instructed";

        message += "\n\n" + "Please make sure the dealer have finished dealing first - indicated by a flashing 'Ready' on the dealer";

        boolean canFinishGame = false;
        infoFragment.setContent(message);

        // On the last board, once the current board's state has a deal receipt, the button is made
        // visible again with a runnable that shows the plain insert instructions.
        int currentBoardIndex = currentGame.GetCurrentBoard().getBoardIndex();
        int totalBoards = currentGame.GetTotalBoards();
        canFinishGame = totalBoards == currentBoardIndex;

        if (canFinishGame && currentGame.GetCurrentBoard().GetState().GetDealReceipt()) {
            infoFragment.setButtonVisible(true, () -> showInsertCardInstruction(""));
        }
    }

    @Override
    public boolean shouldShowRegularFinalResultDialog() {
        // Every option except V1 gets the regular final result dialog.
        boolean isNJ = version != V1;
        return isNJ;
    }

    @Override
    public void showPlayerComments(@NonNull Context context, @NotNull Side side) {
        Game game = service.GetGameController().getCurrentGame();
        TeachingDataResponse teachingResponse = game.teachingData();

        boolean noComments = empty(teachingResponse.getCommentNorth()) &&
                empty(teachingResponse.getCommentSouth()) &&
                empty(teachingResponse.getCommentEast()) &&
                empty(teachingResponse.getCommentWest());

        boolean compatible = version == V5 || version == V6;

        if (compatible && !noComments) {
            // Starts empty, so a side not matched by the switch leaves an empty message; unlike
            // showEachPlayerComments, the Spanned is passed directly and its styling is kept.
            Spanned message = new SpannedString("");
            switch (side) {
                case N:
                    message = fromHtml(teachingResponse.getCommentNorth());
                    break;
                case S:
                    message = fromHtml(teachingResponse.getCommentSouth());
                    break;
                case E:
                    message = fromHtml(teachingResponse.getCommentEast());
                    break;
                case W:
                    message = fromHtml(teachingResponse.getCommentWest());
                    break;
            }

            new TeachingDialogBuilder(context)
                    .setTitle("Comments to player ".toUpperCase() + side.toString())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    public void showOverrideBidInDialog(@NotNull Context context) {
        TeachingDataResponse data = service.GetGameController().getCurrentGame().teachingData();
        String finalBid = data.getFinalBid();
        String message = "Teacher final bid is: ";
        // The final bid string is converted to a display form by GameUtils before being added.
        String suit = GameUtils.INSTANCE.finalBidToSuit(finalBid);
        message += suit + "\n";
        String comment = data.getCommentBidding();
        message += "Comments: ";
        // An empty bidding comment is replaced by NO_COMMENTS_ADDED; the converted text is
        // appended as a plain string.
        message += fromHtml(empty(comment) ? NO_COMMENTS_ADDED : comment);

        new TeachingDialogBuilder(context)
                .setTitle("Teacher bid".toUpperCase())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void showOverrideLeadInDialog(@NotNull Context context, boolean showCardPicker) {
        TeachingDataResponse data = service.GetGameController().getCurrentGame().teachingData();
        String lead = GameUtils.INSTANCE.leadToSuit(data.getSuggestedLeadCard());
        // No dialog is shown when the suggested lead gives an empty display value.
        if (empty(lead)) return;
        String message = "";
        // The lead itself is included only when showCardPicker is true; the comment line is always
        // included.
        if (showCardPicker) {
            message += "Teacher opening lead is: ";
            message += lead + "\n";
        }
        String comment = data.getCommentLead();
        message += "Comments: ";
        message += fromHtml(comment);

        new TeachingDialogBuilder(context)
                .setTitle("Teacher lead".toUpperCase())
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void showGameCommentsSelectDialog(@NotNull Context context) {
        Game game = controller.getCurrentGame();
        TeachingDataResponse data = game.teachingData();

        List grid = new ArrayList<>();
        // Each item is flagged by whether its comment is non-empty, which the dialog title refers
        // to as the green options.
        grid.add(new GridableDialogBuilder.GridItem("Before", !empty(data.getCommentBeforeGame())));
        grid.add(new GridableDialogBuilder.GridItem("After", !empty(data.getCommentAfterGame())));

        AdapterView.OnItemClickListener gridable = (parent, view, pos, id) -> {
            boolean after = false;
            // Position 1 opens the after-game comments; any other position opens the before-game
            // ones.
            if (pos == 1) after = true;
            showBeforeAfterGameComments(after);
        };

        new GridableDialogBuilder(context)
                .setGrid(1, grid, gridable)
                .setTitle(R.string.title_select_option_if_green)
                .show();
    }

    @Override
    public void showBoardCommentsSelectDialog(@NotNull Context context) {
        Game game = controller.getCurrentGame();
        TeachingDataResponse data = game.teachingData();

        List grid = new ArrayList<>();
        grid.add(new GridableDialogBuilder.GridItem("Before", !empty(data.getCommentBoard())));
        grid.add(new GridableDialogBuilder.GridItem("After", !empty(data.getCommentPostMortem())));

        AdapterView.OnItemClickListener gridable = (parent, view, pos, id) -> {
            // Position 0 shows the board start comments; position 1 shows the board end comments
            // with no listener, so the button reads "OK" and only closes.
            switch (pos) {
                case 0:
                    showBoardStartComments();
                    break;
                case 1:
                    showBoardEndComments(null);
                    break;
            }
        };

        new GridableDialogBuilder(context)
                .setGrid(2, grid, gridable)
                .setTitle(R.string.title_select_option_if_green)
                .show();
    }

    @Override
    public void showBidCommentsDialog(@NotNull Activity activity) {
        Game game = service.GetGameController().getCurrentGame();
        String comment = game.teachingData().getCommentBidding();
        if (empty(comment)) return;
        // The dialog is built from the stored context, while the activity argument is used only to
        // show it through the HTML image wrapper.
        AlertDialog dialog = new TeachingDialogBuilder(context)
                .setTitle("Teacher's bid comments")
                .setMessage(Html.fromHtml(comment))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setIcon(R.drawable.ic_launcher_dark_teach);
        new HtmlImageAlertDialogWrapper(comment, dialog).show(activity);
    }

    @Override
    public boolean shouldShowConfirmationDialog() {
        // Always asks for confirmation, whatever the option.
        return true;
    }

}
