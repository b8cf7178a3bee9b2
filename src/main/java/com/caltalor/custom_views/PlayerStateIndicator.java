/*
 * Compound view that shows one player's registration state as a colored checkbox with a title and
 * a subtitle. The XML constructors inflate player_indicator and apply the state, checked, title
 * and subtitle attributes. setRegisteringState picks the checkbox drawable and enables the box
 * only for REGISTERED. State maps the integer attribute values to enum constants.
 */
package com.caltalor.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

public class PlayerStateIndicator extends LinearLayout {
    /**
     * This is the starting state, and its number also serves as the fallback when the state
     * attribute is absent.
     */
    public static final State DEFAULT_STATE = State.REGISTERED;

    private State state = DEFAULT_STATE;

    public PlayerStateIndicator(Context context) {
        super(context, null);
    }

    public PlayerStateIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PlayerStateIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PlayerStateIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout must be inflated into this view before any lookup, because every setter below
        // finds tv_title, tv_subtitle or cb inside it.
        LayoutInflater.from(context).inflate(R.layout.player_indicator, this);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PlayerStateIndicator, 0, 0);
        // The finally block recycles the TypedArray even if reading or applying an attribute
        // throws.
        try {
            // A missing attribute falls back to REGISTERED's number 3, and any integer without a
            // matching State also parses to REGISTERED.
            state = State.parse(ta.getInteger(R.styleable.PlayerStateIndicator_state, state.getNum()));
            boolean checked = ta.getBoolean(R.styleable.PlayerStateIndicator_checked, false);
            String title = ta.getString(R.styleable.PlayerStateIndicator_title);
            String subtitle = ta.getString(R.styleable.PlayerStateIndicator_subtitle);

            setRegisteringState(state);
            setChecked(checked);

            // Empty or absent text leaves the layout's existing text in place.
            if (!TextUtils.isEmpty(title))
                setTitle(title);

            if (!TextUtils.isEmpty(subtitle))
                setSubTitle(subtitle);
        } finally {
            ta.recycle();
        }
    }

    public void setSubTitle(String subTitle) {
        ((TextView) findViewById(R.id.tv_subtitle)).setText(subTitle);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }

    /**
     * Example: SIMPLE_NAME_OPTION selects the yellow circle and disables the checkbox. Only
     * REGISTERED uses the checkable green selector and stays enabled.
     */
    public void setRegisteringState(State state) {
        CheckBox cb = ((CheckBox)findViewById(R.id.cb));

        int res;
        switch (state) {
            case REGISTERED:
                res = R.drawable.checkable_circle_selector_green;
                break;
            case SIMPLE_NAME_OPTION:
                res = R.drawable.circle_yellow;
                break;
            case AUTO_EMAIL:
                res = R.drawable.circle_orange;
                break;
            case VACANT:
                res = R.drawable.circle_white;
                break;
            case UNREGISTERED:
            default:
                res = R.drawable.circle_red;
        }

        cb.setButtonDrawable(res);
        // The user cannot toggle the box for a non-registered player, but setChecked can still
        // change it from code.
        cb.setEnabled(state == State.REGISTERED);
    }

    public void setChecked(boolean checked) {
        ((CheckBox)findViewById(R.id.cb)).setChecked(checked);
    }

    /**
     * Replaces any previous listener on the inner checkbox; passing null removes it.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
        ((CheckBox)findViewById(R.id.cb)).setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /*
    * Do not change the order
    * */
    enum State {
        /**
         * These numbers are what the integer state attribute and callers pass in. parse finds
         * constants by num, not by ordinal.
         */
        UNREGISTERED(0), SIMPLE_NAME_OPTION(1), AUTO_EMAIL(2), REGISTERED(3), VACANT(4);

        private int num;

        State(int num) {
            this.num = num;
        }

        public int getNum() {
            return num;
        }

        /**
         * Linear scan over the five constants. Unknown values such as 7 or -1 fall back to
         * REGISTERED instead of failing.
         */
        public static State parse(int value) {
            for (State e : State.values()) {
                if (e.getNum() == value) {
                    return e;
                }
            }

            return State.REGISTERED;
        }
    }
}
