package com.caltalor.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.caltalor.SpinnerApp.R;

import java.io.File;

public class utils {

    /**
     * Keeps the divider's own height.
     */
    private static final int KEEP_HEIGHT = -1;

    private utils() {
    }

    public static Dialog customizeDialogDivider(Dialog dialog) {
        return customizeDialogDivider(dialog, KEEP_HEIGHT, null);
    }

    public static Dialog customizeDialogDivider(Dialog dialog, DialogInterface.OnShowListener listener) {
        return customizeDialogDivider(dialog, KEEP_HEIGHT, listener);
    }

    /**
     * The title divider exists only once the window is built, so it is styled when the dialog is
     * shown; touching the window earlier would stop the callers from requesting window features.
     * The listener, if any, runs after the styling. This replaces any show listener set before.
     * A dialog that is already showing (CustomDialogBuilder.show) is styled at once.
     */
    public static Dialog customizeDialogDivider(final Dialog dialog, final int dividerHeight, final DialogInterface.OnShowListener listener) {
        dialog.setOnShowListener(dialogInterface -> {
            forceCustomizeDialogDivider(dialog, dividerHeight);
            if (listener != null)
                listener.onShow(dialogInterface);
        });
        if (dialog.isShowing())
            forceCustomizeDialogDivider(dialog, dividerHeight);
        return dialog;
    }

    /**
     * Styles the divider under the title now, so the dialog must be showing. The divider takes
     * the theme's accent colour; dividerHeight is in pixels (KEEP_HEIGHT leaves it). Themes whose
     * title has no divider are left as they are.
     */
    public static void forceCustomizeDialogDivider(Dialog dialog, int dividerHeight) {
        Context context = dialog.getContext();
        int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dividerId == 0 ? null : dialog.findViewById(dividerId);
        if (divider == null)
            return;

        TypedValue accent = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true))
            divider.setBackgroundColor(accent.data);
        if (dividerHeight != KEEP_HEIGHT) {
            divider.getLayoutParams().height = dividerHeight;
            divider.requestLayout();
        }
    }

    /**
     * Creates the folder (and its parents) when missing and returns it.
     */
    public static File CheckAndCreateDir(File dir) {
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * A button in the app's style, for buttons built in code.
     */
    public static Button createCustomButton(Context context) {
        Button button = new Button(context);
        setDefaultAppStyle(button);
        button.setBackgroundResource(R.drawable.button);
        return button;
    }

    /**
     * The app's button text: white, as written. The background is left to the caller.
     */
    public static void setDefaultAppStyle(Button button) {
        button.setTextColor(Color.WHITE);
        button.setAllCaps(false);
    }
}
