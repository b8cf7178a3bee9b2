/*
 * Dialog fragment that inflates a fixed layout and forwards the teaching button's click to a
 * listener supplied by the caller, disabling the button after each press.
 */
package com.caltalor.teaching;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltalor.SpinnerApp.R;

public class WaitFinishingBoardDialog extends DialogFragment {

    /**
     * The arguments bundle is empty; nothing here reads from it.
     */
    public static WaitFinishingBoardDialog newInstance() {
        Bundle args = new Bundle();
        WaitFinishingBoardDialog teaching = new WaitFinishingBoardDialog();
        teaching.setArguments(args);
        return teaching;
    }

    /**
     * Must be set through setButtonClickListener before the button is pressed, because the click
     * handler calls it without a null check.
     */
    private View.OnClickListener listener;

    private View btOk;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wait_finishing_board, parent, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener runs before the button is disabled, so only one press per created view
        // reaches it.
        view.findViewById(R.id.bt_teaching).setOnClickListener(v -> {
            listener.onClick(v);
            v.setEnabled(false);
        });
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
