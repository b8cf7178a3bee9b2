/*
 * Helpers that add a fragment over the activity's content view and push the transaction onto the
 * back stack, plus a shortcut for showing a dialog fragment.
 */
package com.caltalor.utilities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;

public class FragmentUtils {

    private FragmentUtils() {
    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        showFragment(fragmentManager, fragment, "");
    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment, String contentId) {
        // A null manager or a null fragment makes the call do nothing, with no error.
        if (fragmentManager != null && fragment != null)
            fragmentManager
                    .beginTransaction()
                    .add(android.R.id.content, fragment, contentId)
                    .addToBackStack(fragment.getTag())
                    .commit();
    }

    /**
     * Swallows any Throwable, including the IllegalStateException that commit throws after the
     * activity's state is saved, so a failure leaves no trace.
     */
    public static void showFragmentSafely(FragmentManager fragmentManager, Fragment fragment, String contentId) {
        try {
            showFragment(fragmentManager, fragment, contentId);
        } catch (Throwable e) {
            // Do nothing
        }
    }

    /**
     * No null check here, unlike showFragment.
     */
    public static void showDialogFragment(FragmentManager fragmentManager, DialogFragment dialogFragment, String tag) {
        dialogFragment.show(fragmentManager, tag);
    }

}
