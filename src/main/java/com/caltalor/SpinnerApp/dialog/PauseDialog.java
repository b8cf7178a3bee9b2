/*
 * Shows an in-game pause dialog whose title, HTML message, cancelability, server-problem icon and
 * menu mode all come from the arguments bundle that newInstance fills. onCreateDialog applies the
 * title, cancelability and optional left icon, and onCreateView inflates the body, renders the
 * message and wires the buttons to the OnSwitchGameMode callback. Stop and switch call back and
 * then dismiss, while reconnect calls back and leaves the dialog open.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.HtmlTagHandler;
import com.caltalor.utilities.ImageGetter;
import com.caltalor.utilities.utils;

public class PauseDialog extends DialogFragment {

    /**
     * Held per instance; the callback is set by newInstance and the switch flag is read from the
     * arguments bundle.
     */
    private OnSwitchGameMode mOnSwitchGameMode;
    private boolean mIsShowSwitch;

    /**
     * Title, message, cancelable, server-problem and menu flags go into the arguments bundle; isMenu
     * decides whether the switch button is wired up.
     */
    public static PauseDialog newInstance(String title, String msg, boolean cancelable, boolean isServerProblem, boolean isMenu,
                                          OnSwitchGameMode onSwitchGameMode) {
        PauseDialog fragment = new PauseDialog();

        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Msg", msg);
        args.putBoolean("Cancelable", cancelable);
        args.putBoolean("isServerProblem", isServerProblem);
        args.putBoolean("isMenu", isMenu);

        fragment.setArguments(args);

        // The callback is kept on the instance, not in the bundle; null is allowed because every
        // click handler checks it before calling.
        fragment.mOnSwitchGameMode = onSwitchGameMode;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_pause_game, null);

        ((TextView)view.findViewById(R.id.tv_message)).setText(Html.fromHtml(getArguments().getString("Msg"), new ImageGetter.FromAssets(),
                new HtmlTagHandler()));

        mIsShowSwitch = getArguments().getBoolean("isMenu");
        // The switch button gets a listener only in menu mode; otherwise this code gives it no
        // click behaviour.
        if (mIsShowSwitch) {
            view.findViewById(R.id.bt_switch).setOnClickListener(view1 -> {
                if (mOnSwitchGameMode != null)
                    mOnSwitchGameMode.onSwitch();
                dismiss();
            });
        }

        view.findViewById(R.id.bt_stop).setOnClickListener(view12 -> {
            if (mOnSwitchGameMode != null)
                mOnSwitchGameMode.onStopGame();
            dismiss();
        });

        // Unlike the other two buttons, this one does not dismiss, so the dialog stays up while
        // onReconnect runs.
        view.findViewById(R.id.bt_cancel_game).setOnClickListener(view13 -> {
            if (mOnSwitchGameMode != null)
                mOnSwitchGameMode.onReconnect();
        });
        return view;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {

        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setTitle(getArguments().getString("Title"));
        setCancelable(getArguments().getBoolean("Cancelable"));

        // The feature is requested here, before the fragment attaches its view to the dialog,
        // because Android accepts window feature requests only before content is set.
        if (getArguments().getBoolean("isServerProblem")) {
            dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.small_red_dot);
        }
        return utils.customizeDialogDivider(dialog);
    }

    public interface OnSwitchGameMode {
        void onStopGame();

        void onSwitch();

        void onReconnect();
    }
}
