/*
 * Dialog subclass whose constructors pass the context and any theme to Dialog, then call an empty
 * initialize, passing -1 when no theme is given.
 */
package com.caltalor;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

public class ZoomPopup extends Dialog {

    public ZoomPopup(@NonNull Context context) {
        super(context);

        initialize(context,-1);
    }

    public ZoomPopup(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);

        initialize(context,themeResId);
    }

    private void initialize(@NonNull Context context, @StyleRes int themeResId)
    {

    }
}
