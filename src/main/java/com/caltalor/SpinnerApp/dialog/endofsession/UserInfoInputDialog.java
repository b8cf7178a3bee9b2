/*
 * Prompts for a player's email and name and passes both to a Callback when OK is pressed. The
 * shown AlertDialog is kept in a static field so that the OK handler can find the text fields in
 * its inflated layout. The dismiss listener clears that field.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.caltalor.SpinnerApp.R;

public class UserInfoInputDialog {
    interface Callback {
        void ok(String email, String name);
    }

    /**
     * Holds the most recently shown dialog; readFields looks up its views through this field.
     */
    private static AlertDialog dialog;

    private UserInfoInputDialog() {}

    public static void show(Context context, Side side, final Callback callback) {
        dialog = new AlertDialog.Builder(context)
                            .setTitle("Enter data for " + side + " player")
                            .setView(R.layout.dialog_user_info)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int w) {
                                    // AlertDialog runs a button's listener before it dismisses the
                                    // dialog, so the field is still set when readFields runs.
                                    readFields(callback);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface d) {
                                    // The field is cleared only if it still holds this dialog, so
                                    // dismissing an older dialog does not drop a newer one.
                                    if (dialog == d) {
                                        dialog = null;
                                    }
                                }
                            })
                            .show();
    }

    private static void readFields(final Callback callback) {
        EditText etName = (EditText)dialog.findViewById(R.id.et_name);
        EditText etEmail = (EditText)dialog.findViewById(R.id.et_email);

        // An empty or null field becomes "", so the callback never receives null strings from
        // blank input.
        String name = TextUtils.isEmpty(etName.getText()) ? "" : etName.getText().toString();
        String email = TextUtils.isEmpty(etEmail.getText()) ? "" : etEmail.getText().toString();

        callback.ok(email, name);
    }
}
