/*
 * Compound view that holds four PlayerStateIndicator children for north, south, east and west, set
 * up from XML attributes or setPlayerStates. Each indicator's checkbox gets a forwarding listener
 * that turns the indicator's id into a position and reports to the CheckedChangeListener. The pane
 * also offers a radio-style onCheckedChanged over the children of radio_container: it unchecks all
 * but the source, records selectedPlayer and notifies the SelectionChangeListener. Changes that
 * happen while no listener is set are not reported.
 */
package com.caltalor.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.caltalor.SpinnerApp.R;

public class PlayerStatePane extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
    /**
     * Stays -1 until onCheckedChanged selects a child; after that it holds the child's index
     * within radio_container.
     */
    private int selectedPlayer = -1;

    public PlayerStatePane(Context context) {
        super(context, null);
    }

    public PlayerStatePane(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PlayerStatePane(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PlayerStatePane(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.player_state_pane, this);

        // Each seat attribute is read with default 0, which parses to UNREGISTERED, unlike
        // PlayerStateIndicator's own REGISTERED default.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PlayerStatePane, 0, 0);

        prepareItem(R.id.n_player, R.styleable.PlayerStatePane_north, ta);
        prepareItem(R.id.s_player, R.styleable.PlayerStatePane_south, ta);
        prepareItem(R.id.e_player, R.styleable.PlayerStatePane_east, ta);
        prepareItem(R.id.w_player, R.styleable.PlayerStatePane_west, ta);

        ta.recycle();
    }

    /**
     * position here is a styleable index, not the 0-3 seat position that the listeners use.
     */
    private void prepareItem(int resId, int position, TypedArray ta){
        int state = ta.getInt(position, 0);
        setPlayerState(resId, state);
    }

    private void setPlayerState(int resId, int state) {
        PlayerStateIndicator aNorth = findViewById(resId);
        aNorth.setRegisteringState(PlayerStateIndicator.State.parse(state));
        // A new forwarding listener is attached on every call. It replaces whatever listener the
        // checkbox had, including this pane if onCheckedChanged had installed it.
        aNorth.setOnCheckedChangeListener(getSimpleCheckedChange());
    }

    private CompoundButton.OnCheckedChangeListener getSimpleCheckedChange() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no CheckedChangeListener registered, the change is ignored.
                if(checkedListener == null){
                    return;
                }

                // The code takes the checkbox's grandparent to be its PlayerStateIndicator, and
                // that indicator's id picks the position.
                PlayerStateIndicator npi = (PlayerStateIndicator) buttonView.getParent().getParent();
                int id = npi.getId();

                int index;
                // Example: a toggle under e_player gives index 2, and an indicator with any other
                // id reports -1.
                switch (id) {
                    case  R.id.e_player:
                        index = 2;
                        break;
                    case R.id.n_player:
                        index = 0;
                        break;
                    case R.id.s_player:
                        index = 1;
                        break;
                    case R.id.w_player:
                        index = 3;
                        break;
                    default:
                        index = -1;
                }

                // This also fires for setChecked calls from code, because CheckBox notifies its
                // listener whenever the checked state changes.
                checkedListener.changed(index, isChecked);
            }
        };
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The source indicator is found the same way, through the checkbox's grandparent.
        PlayerStateIndicator source = (PlayerStateIndicator) buttonView.getParent().getParent();
        LinearLayout radioContainer = findViewById(R.id.radio_container);
        int c = radioContainer.getChildCount();
        for (int i = 0; i < c; i++) {
            PlayerStateIndicator r = (PlayerStateIndicator) radioContainer.getChildAt(i);
            // The listener is detached before setChecked so the update does not re-enter this
            // method; the pane is then attached to every child.
            r.setOnCheckedChangeListener(null);
            boolean checked = r.getId() == source.getId();

            r.setChecked(checked);
            r.setOnCheckedChangeListener(this);

            if (checked) {
                // Example: if the source is the third child, selectedPlayer becomes 2 and the
                // selection listener is notified for that child.
                selectedPlayer = i;
                if (selectionChangeListener != null)
                    selectionChangeListener.changed();
            }

        }
    }

    public int getSelectedPlayer() {
        return selectedPlayer;
    }

    private SelectionChangeListener selectionChangeListener;

    public void setSelectionChangeListener(SelectionChangeListener selectionChangeListener) {
        this.selectionChangeListener = selectionChangeListener;
    }

    /**
     * Each call re-parses the integers through State.parse and reattaches the forwarding listener
     * to all four checkboxes.
     */
    public void setPlayerStates(int north, int south, int east, int west){
        setPlayerState(R.id.n_player, north);
        setPlayerState(R.id.s_player, south);
        setPlayerState(R.id.e_player, east);
        setPlayerState(R.id.w_player, west);
    }

    public void setNorthSubtitle(String subtitle){
        setTitle(R.id.n_player, subtitle);
    }

    public void setSouthSubtitle(String subtitle){
        setTitle(R.id.s_player, subtitle);
    }

    public void setEastSubtitle(String subtitle){
        setTitle(R.id.e_player, subtitle);
    }

    public void setWestSubtitle(String subtitle){
        setTitle(R.id.w_player, subtitle);
    }

    /**
     * Writes the subtitle line of the indicator with the given id; all four seat-specific subtitle
     * setters go through here.
     */
    private void setTitle(int enitityId, String subtitle) {
        PlayerStateIndicator uiElement = ((PlayerStateIndicator)findViewById(enitityId));
        uiElement.setSubTitle(subtitle);
    }

    public interface SelectionChangeListener {
        void changed();
    }

    public interface CheckedChangeListener {
        /**
         *
         * @param position 0 = North, 1 = South, 2 = East, 3 = West
         */
        void changed(int position, boolean newChecked);
    }

    private CheckedChangeListener checkedListener;

    public void setOnCheckedChangeListener(CheckedChangeListener l){
        checkedListener = l;
    }

    /**
     * Only positions 0 to 3 map to an indicator; any other value leaves id at 0.
     */
    public void setChecked(int position, boolean checked) {
        int id = 0;
        switch (position){
            case 0:
                id = R.id.n_player;
                break;
            case 1:
                id = R.id.s_player;
                break;
            case 2:
                id = R.id.e_player;
                break;
            case 3:
                id = R.id.w_player;
                break;
        }
        PlayerStateIndicator playerIndicator = findViewById(id);
        // A change here triggers the forwarding listener, and so CheckedChangeListener.changed as
        // well.
        playerIndicator.setChecked(checked);
    }

    public boolean isChecked(int position) {
        // Looks up by child index in radio_container, not by the seat ids used in setChecked. An
        // index with no child yields false.
        PlayerStateIndicator cb = (PlayerStateIndicator) ((LinearLayout) findViewById(R.id.radio_container))
                .getChildAt(position);
        return cb != null && ((CheckBox)cb.findViewById(R.id.cb)).isChecked();
    }
}
