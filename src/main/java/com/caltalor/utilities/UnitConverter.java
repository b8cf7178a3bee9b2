package com.caltalor.utilities;

import android.content.res.Resources;

public class UnitConverter {

    private UnitConverter() {
    }

    /**
     * Uses the system display metrics, so no Context is needed.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
