/*
 * AppCompatSpinner that reports every setSelection(int) call to its OnItemSelectedListener, even
 * when the same position is chosen again. It remembers the last position passed in. clearSelection
 * resets that memory, so the next call takes the normal path.
 */
package com.caltalor.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class EnhancedSpinner extends AppCompatSpinner {

    private int mlastSelection = -1;

    public EnhancedSpinner(Context context) {
        super(context);
    }

    public EnhancedSpinner(Context context, int mode) {
        super(context, mode);
    }

    public EnhancedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EnhancedSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    @Override
    public void setSelection(int position) {
        // The base spinner does not fire onItemSelected when the selection is unchanged, so a
        // repeat calls the listener directly and skips super. Example: setSelection(2) twice runs
        // super once, then notifies directly the second time. With nothing recorded,
        // setSelection(-1) also takes this path.
        if (position == mlastSelection) {
            // Ensure we will notify if setSelection with same item than previously
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
            return;
        }

        super.setSelection(position);
        // The position is recorded after super, so the next comparison sees this call's position.
        processSelection(position);
    }

    private void processSelection(int position) {
        mlastSelection = position;
    }

    public void clearSelection() {
        mlastSelection = -1;
    }
}
