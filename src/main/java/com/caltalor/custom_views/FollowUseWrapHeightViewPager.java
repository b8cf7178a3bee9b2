/*
 * ViewPager that sizes its height to its tallest child and takes touch events itself. onMeasure
 * measures each child with an unconstrained height and turns the maximum into an exact height
 * spec. measureHeight then settles the final measured height.
 */
package com.caltalor.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FollowUseWrapHeightViewPager extends ViewPager {
    public FollowUseWrapHeightViewPager(Context context) {
        super(context);
    }

    public FollowUseWrapHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = null;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            view = getChildAt(i);
            // UNSPECIFIED lets each child report its natural height instead of being held to the
            // pager's constraint.
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = view.getMeasuredHeight();
            if (h > height) height = h;
        }

        // When no child reports a height, for example when there are no children yet, the parent's
        // original spec is kept.
        if (height != 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // view is the last child measured in the loop, or null when there are none. It matters
        // only when the spec is not EXACTLY.
        setMeasuredDimension(getMeasuredWidth(), measureHeight(heightMeasureSpec, view));
    }

    private int measureHeight(int measureSpec, View view) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Example: children 120, 300 and 200 tall give an EXACTLY spec of 300, so 300 is returned.
        // With no children and an AT_MOST 500 spec, view is null and the result is min(0, 500) =
        // 0.
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (view != null)
                result = view.getMeasuredHeight();
            if (specMode == MeasureSpec.AT_MOST)
                result = Math.min(result, specSize);
        }
        return result;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super consumes touches that reach the pager but skips
        // ViewPager's own drag handling, so swipes on it do not change the page.
        return true;
    }
}
