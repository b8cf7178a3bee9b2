/*
 * Compound view that inflates its own layout and slides a side menu in and out by animating that
 * menu's left margin whenever its button container is clicked. Every constructor goes through
 * init, so the child views exist before any public method runs. One click handler drives the open
 * flag, the button background and the direction of the animation together. Callers can also set a
 * status text and attach a listener to the embedded switch.
 */
package com.caltalor.custom_views.simpledrawermenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.UnitConverter;

public class SimpleDrawerMenu extends LinearLayout {

    private TextView tvStatus;

    /**
     * Starts false, meaning closed. The click handler flips it before the animation starts, so
     * isOpened already reports the target state while the menu is still moving.
     */
    private boolean menuOpened;

    public SimpleDrawerMenu(Context context) {
        super(context);
        init(context, null);
    }

    public SimpleDrawerMenu(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SimpleDrawerMenu(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SimpleDrawerMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Passing this as the parent attaches the inflated views as children, which is what lets
        // the findViewById calls below and in later methods find them.
        LayoutInflater.from(context).inflate(R.layout.simple_drawer_menu, this);
        LinearLayout ivOpenMenu = findViewById(R.id.bt_drawer_menu);

        findViewById(R.id.bt_container).setOnClickListener(v -> {
            menuOpened = !menuOpened;
            // The left selector is shown while the menu is open and the right selector while it is
            // closed.
            ivOpenMenu.setBackground(ContextCompat.getDrawable(context, menuOpened ? R.drawable.open_menu_button_left_selector : R.drawable.open_menu_button_right_selector));
            setMenuOpened(menuOpened);
        });

        tvStatus = findViewById(R.id.tv_status);
    }

    /**
     * Opening animates the margin from -width up to 0, which slides the menu into view; closing
     * runs from 0 down to -width, over 300 ms. For example, if dpToPx(101) returned 300, opening
     * would step the margin from -300 to 0.
     */
    private void setMenuOpened(boolean opened) {
        View menu = findViewById(R.id.left_menu);

        int width = UnitConverter.dpToPx(101);

        ValueAnimator va = ValueAnimator.ofInt(-width, 0);

        if (!opened) {
            va = ValueAnimator.ofInt(0, -width);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) menu.getLayoutParams();

        // Changing leftMargin alone does not request a new layout, so each frame hands the same
        // params back through setLayoutParams.
        va.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            lp.leftMargin = value;
            menu.setLayoutParams(lp);
        });

        va.setDuration(300);
        va.start();
    }

    public void setLogStatus(String status) {
        tvStatus.setText(status);
    }


    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // The switch is looked up on every call, and the new listener replaces any previous one on
        // that switch.
        SwitchCompat sw = findViewById(R.id.sw);
        sw.setOnCheckedChangeListener(listener);
    }

    public boolean isOpened() {
        return menuOpened;
    }

}
