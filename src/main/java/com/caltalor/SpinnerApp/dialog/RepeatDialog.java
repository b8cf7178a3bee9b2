/*
 * Shows board information with controls to repeat the last board or a former one, built on the
 * grid view from BoardInfoGridDialog. The caller sets the board number, next board number, deal id
 * and listener through setters before showing. onCreateView looks those boards up in the board
 * list to choose the close-button caption and a status line. Repeat-last goes through a
 * ConfirmationDialog whose onPositive reports repeatLast, and repeat-former goes through a
 * ListDialog and then a second confirmation whose callback reports repeatFormer.
 */
package com.caltalor.SpinnerApp.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

import java.util.List;

public class RepeatDialog extends BoardInfoGridDialog implements View.OnClickListener, ConfirmationDialog.Callback, ListDialog.Callback {

    private Callback listener;

    public interface Callback {
        public void repeatFormer(int boardNumber);

        public void repeatLast(int boardNumber, long dealId);
    }

    private int boardNumber;
    private int nextBoardNum;
    private long dealId;





    /**
     * The board list is serialized to JSON with Gson and stored under "bundle-boards".
     */
    public static RepeatDialog newInstance(List<BoardInfo> boards) {

        Bundle args = new Bundle();
        args.putString("bundle-boards", new Gson().toJson(boards));

        RepeatDialog fragment = new RepeatDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("DefaultLocale")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        BoardInfo lastBoard = null;
        BoardInfo nextBoard = null;

        // For each of the two numbers, the first matching entry is kept and later duplicates are
        // ignored.
        for (BoardInfo boardInfo : boards) {

            if (lastBoard == null && boardInfo.getBoardNumber() == boardNumber) {
                lastBoard = boardInfo;
            }

            if (nextBoard == null && boardInfo.getBoardNumber() == nextBoardNum)
                nextBoard = boardInfo;
        }
        String msg = null;
        boolean isLastBoardRedealing = false;
        boolean isRemoveCards = false;
        boolean isShowCards = false;
        boolean isNextHasShowCards = false;

        // The next board is consulted only when the current board was found, so isNextHasShowCards
        // stays false if boardNumber is not in the list.
        if (lastBoard != null) {
            isLastBoardRedealing = (lastBoard.getRedealing() != 0);
            isRemoveCards = lastBoard.isRemoveCards();
            isShowCards = lastBoard.haveCardsTaken();

            if (nextBoard != null)
                isNextHasShowCards = nextBoard.haveCardsTaken();
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);


        Button repeatLastButton = prepareButton(R.string.caption_repeat_last, android.R.id.button1);
        Button repeatFormerButton = prepareButton(R.string.caption_repeat_former, android.R.id.button2);
        // The repeat-former button is created disabled, and nothing in this class enables it.
        repeatFormerButton.setEnabled(false);

        String statusMsg = "";


        // The checks run in priority order: redealing beats every other state, then cards to
        // remove, then cards taken on the next board, then cards taken on this board. For example,
        // with boardNumber 4 and a non-zero redealing value, the close button reads the
        // please-wait string and the status line is the being-dealt pattern formatted with 4.
        if (isLastBoardRedealing) {
            msg = getString(R.string.dialog_repeat_please_wait);
            statusMsg = String.format(getString(R.string.dialog_repeat_pattern_being_dealt), boardNumber);
        } else if (isRemoveCards || isShowCards || isNextHasShowCards) {
            msg = getString(R.string.caption_continue);

            if (isRemoveCards)
                statusMsg = getString(R.string.dialog_repeat_pls_take_cards);
            else if (isNextHasShowCards)
                statusMsg = getString(R.string.dialog_repeat_info_99);
            else if (isShowCards)
                statusMsg = getString(R.string.dialog_repeat_pls_start_playing);
        }

        // The close button keeps its default caption unless one of the branches above set msg.
        Button closeButton = prepareButton(R.string.close, android.R.id.button3);
        if (!TextUtils.isEmpty(msg))
            closeButton.setText(msg);


        TextView statusText = new TextView(getActivity());
        statusText.setText(statusMsg);

        // Weight 1 gives the three buttons equal shares of the row, in the order repeat last,
        // close, repeat former.
        LinearLayout buttonsLy = new LinearLayout(getContext());
        buttonsLy.addView(repeatLastButton, getButtonLayoutParams());
        buttonsLy.addView(closeButton, getButtonLayoutParams());
        buttonsLy.addView(repeatFormerButton, getButtonLayoutParams());


        TextView title = new TextView(getContext());
        title.setText(getString(R.string.dialog_msg_redeal));

        LinearLayout container1 = view.findViewById(R.id.container);
        // Index 0 puts the title before any existing children of the container; the status line
        // and the buttons are appended after them.
        container1.addView(title, 0);
        container1.addView(statusText);
        container1.addView(buttonsLy);

        return view;
    }

    private Button prepareButton(@IdRes int captionId, int id) {
        Button button = utils.createCustomButton(getContext());
        button.setText(captionId);
        button.setOnClickListener(this);
        button.setId(id);
        return button;

    }

    private LinearLayout.LayoutParams getButtonLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    }

    public void setBoardNumber(int boardNumber) {
        this.boardNumber = boardNumber;
    }

    public void setListener(Callback listener) {
        this.listener = listener;
    }

    public void setDealId(long dealId) {
        this.dealId = dealId;
    }

    @Override
    public void onClick(View view) {

        // The ids assigned in prepareButton select the action: button1 confirms repeat-last,
        // button2 opens the board picker, and button3 only dismisses.
        switch (view.getId()) {
            case android.R.id.button1:
                new ConfirmationDialog.Builder(getContext())
                        .withTitle(R.string.caption_repeat_last)
                        .withMessage("Repeat board " + boardNumber + ". " + getString(R.string.msg_are_you_sure))
                        .withPositive(R.string.caption_continue)
                        .withNegative(R.string.cancel)
                        .withCallback(this).build().show(getFragmentManager(), null);
                break;

            case android.R.id.button2:
                new ListDialog
                        .Builder(getContext())
                        .withTitle(R.string.title_select_board)
                        .withItems(prepareItems())
                        .withNegative(R.string.cancel)
                        .withCallback(this).build().show(getFragmentManager(), null);
                break;

            case android.R.id.button3:
                dismiss();
                break;
        }

    }

    /**
     * Produces the labels "1" through "10"; entry i holds i + 1.
     */
    private String[] prepareItems() {
        String[] items = new String[10];

        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(i + 1);
        }

        return items;
    }

    public void setNextBoardNumber(int boardNumber) {
        nextBoardNum = boardNumber;
    }

    /**
     * This runs when the repeat-last confirmation is accepted, and listener is called directly
     * here, so setListener must be called before the user can confirm.
     */
    @Override
    public void onPositive() {
        listener.repeatLast(boardNumber, dealId);
        dismiss();
    }

    @Override
    public void onItemClicked(final int board) {

        new ConfirmationDialog.Builder(getContext())
                .withTitle(R.string.caption_repeat_former)
                .withMessage(R.string.msg_are_you_sure)
                .withPositive(R.string.caption_continue)
                .withNegative(R.string.cancel)
                .withCallback(getRepeatFormerCallback(board)).build().show(getFragmentManager(), null);
    }

    /**
     * Unlike onPositive, this callback allows a null listener, and it still dismisses the dialog.
     */
    public ConfirmationDialog.Callback getRepeatFormerCallback(final int board) {
        return new ConfirmationDialog.Callback() {
            @Override
            public void onPositive() {
                if(listener != null)
                    listener.repeatFormer(board);
                dismiss();
            }
        };
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The fragment is non-cancelable, so back presses and outside taps do not close it; only
        // the close button or a confirmed repeat does.
        setCancelable(false);
        dialog.setTitle(R.string.dialog_title_board_info);
        return dialog;
    }
}
