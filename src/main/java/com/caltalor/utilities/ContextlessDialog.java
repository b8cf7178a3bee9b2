package com.caltalor.utilities;

import android.content.Context;

import com.caltalor.SpinnerApp.dialog.SimpleInformDialog;
import com.caltalor.logging.Logger;

/**
 * Shows informational dialogs with messages from the server. The context has to be passed on every call.
 * The show-method does not show a message again while the identical previous message is still pending,
 * so that messages repeated in rapid order don't build up a stack of identical dialogs.
 */
public class ContextlessDialog {

    /**
     * Static, so duplicate suppression applies across all callers and contexts.
     */
    private static String lastMessage = "";

    public static void show(Context context, String message) {

        if(message != null && message.equals(lastMessage))
            return;

        // Null messages are ignored.
        if(message==null)
            return;

        lastMessage = message;
        try {

            new SimpleInformDialog(v -> {
                // Cleared when the dialog is dismissed, so the same text can be shown again
                // afterwards.
                lastMessage = "";
            }, context, "Message from the server", message)
            .show();
        } catch (Exception e) {
            lastMessage = "";
            Logger.exception(e);
        }
    }
}
