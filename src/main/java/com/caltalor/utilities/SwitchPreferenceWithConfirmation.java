/*
 * A SwitchPreference that does not let a touch flip its switch directly. The touch is consumed and
 * an "Are you sure?" dialog is shown. Confirming calls performClick on the switch, which toggles
 * it and fires the preference change listener. That listener clears the touched flag, so the next
 * gesture starts fresh. The switch view is found and wired up each time the preference view is
 * created.
 */
package com.caltalor.utilities;

import android.content.Context;
import android.os.Build;
import android.preference.SwitchPreference;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.dialog.CustomDialogBuilder;

public class SwitchPreferenceWithConfirmation extends SwitchPreference {
    private boolean touched;
    private Switch swView;

    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Once the dialog is up, the remaining non-DOWN events of that gesture are not
            // consumed. Every DOWN, and any event while touched is false, opens the dialog and is
            // consumed.
            if(event.getAction() != MotionEvent.ACTION_DOWN && touched){
                return false;
            }
            new CustomDialogBuilder(getContext())
                    .setTitle("Are you sure?")
                    .setIcon(R.drawable.ic_launcher_dark)
                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> swView.performClick())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            touched = true;
            return true;
        }
    };

    public SwitchPreferenceWithConfirmation(Context context) {
        super(context);
        init();
    }



    public SwitchPreferenceWithConfirmation(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public SwitchPreferenceWithConfirmation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SwitchPreferenceWithConfirmation(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        // Runs after a confirmed toggle and accepts the new value by returning true. A listener
        // set later by a caller replaces this one, and touched is then no longer reset.
        setOnPreferenceChangeListener((preference, newValue) -> {
            touched = false;
            return true;
        });
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        swView = findSwitch(view);
        swView.setOnTouchListener(listener);
        return view;
    }

    private Switch findSwitch(View v){
        Switch sw;
        // From Android N, the switch is found by its framework id. Earlier versions find it by
        // position, as the first child of the root's third child, which depends on the framework's
        // layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            sw = v.findViewById(android.R.id.switch_widget);
        } else {
            ViewGroup vg = (ViewGroup) v;
            vg = (ViewGroup) vg.getChildAt(2);
            sw = (Switch) vg.getChildAt(0);
        }
        return sw;
    }
}
