/*
 * Image span that draws a drawable resource aligned to the text baseline, scaled to a square whose
 * side is the default suit size dimension.
 */
package com.caltalor.utilities;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.style.ImageSpan;

import com.caltalor.SpinnerApp.R;

public class CustomImageSpan extends ImageSpan {

    private Context context;

    public CustomImageSpan(@NonNull Context context, int resId) {
        super(context, resId, ALIGN_BASELINE);
        this.context = context;
    }


    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        return super.getSize(paint, text, start, end, fm);
    }

    @Override
    public Drawable getDrawable() {
        // The size is read on each call and replaces the drawable's own bounds. The base class
        // uses these bounds to measure the span, so the span is sized by this dimension.
        int suitSize = context.getResources().getDimensionPixelSize(R.dimen.default_suit_size);

        Drawable drawable = super.getDrawable();
        drawable.setBounds(0, 0, suitSize, suitSize);
        return drawable;
    }
}
