/*
 * Stops a second dialog from being shown while one is open: a static flag, shared by every
 * subclass, makes show do nothing until onDismiss clears it.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;

public abstract class SingleFragmentDialog extends DialogFragment {

    private static boolean shown = false;

    @Override
    public void show(FragmentManager manager, String tag) {
        if(shown)
            return;
        super.show(manager, tag);
        shown = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        shown = false;
        super.onDismiss(dialog);
    }
}
