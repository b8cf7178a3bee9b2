/*
 * EditTextPreference whose dialog gets a customized divider and a custom cursor drawable each time
 * it is shown. Its row can also take a left padding set by the caller, which is applied when the
 * view is bound.
 */
package com.caltalor.custom_views;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.UiUtils;
import com.caltalor.utilities.utils;

public class CustomDialogPreference extends EditTextPreference {
    private int paddingLeft = -1;

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog must run first so that getDialog and the EditText exist before they are
        // styled.
        super.showDialog(state);
        int dividerHeight = 20;
        utils.forceCustomizeDialogDivider(getDialog(), dividerHeight);
        UiUtils.INSTANCE.setCursorDrawableRes(getEditText(), R.drawable.cursor);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // -1 means keep the layout's own padding. Call setPaddingLeft before the view is bound,
        // because the value is applied only here.
        if(paddingLeft != -1){
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            // The bottom padding is set to the top value, so the row's vertical padding becomes
            // symmetric.
            view.setPadding(paddingLeft, top, right, top);
        }
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }
}
