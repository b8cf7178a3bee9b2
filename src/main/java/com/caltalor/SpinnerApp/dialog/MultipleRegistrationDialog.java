/*
 * Shows one editable entry per seat (north, south, east, west) for the players passed in as JSON,
 * and lets each seat be confirmed, cleared, re-entered or looked up through the hosting
 * GameActivity. newInstance packs the arguments into a Bundle, onCreate unpacks them, and
 * onCreateView reveals and wires, through prepareItem, only the seat views that have a player.
 * Confirming a seat hands its text to the Callback. registerPlayer then shows a wait dialog, and
 * updateRegistrationName polls the game's player list until that seat's name changes or the
 * retries run out. Per-seat state lives in one-element arrays shared by that seat's button
 * lambdas.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.entities.PlayerType;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.playerregistration.RegistrationType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleRegistrationDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle keys; the players array is stored as its JSON string form and parsed back into a
     * JSONArray in onCreate.
     */
    private static final String EXTRA = "extra";
    private static final String EXTRA_TITLE = "extra-title";
    private static final String EXTRA_REG_TYPE = "extra-reg-type";
    private static final String EXTRA_ORDER = "extra-order";
    private static final String EXTRA_POS = "extra-pos";
    private static final String EXTRA_REENTER = "extra-reenter";
    private RegistrationType regType;
    /**
     * 0 selects the single layout and the north/east/south/west index mapping; any other value
     * selects the pairs layout and swaps the south and east indices.
     */
    private int order = 0;
    /**
     * Seat shown when only one player is passed: 0 north, 1 south, 2 east, 3 west.
     */
    private int currentPos = 0;
    /**
     * Only the six-argument newInstance sets this; when true, prepareItem hides the delete button
     * and shows the search options again.
     */
    private boolean reenter = false;

    private Callback callback;
    private String title;
    private JSONArray players;

    /**
     * Every seat view wired by prepareItem, in call order; startRegisteringPlayers reads the texts
     * back in this order.
     */
    private List<View> addedViews = new ArrayList<>();

    /**
     * Kept by startWait so stopWait can still hide the wait dialog after getActivity() may no
     * longer return the activity.
     */
    private GameActivity waitActivity;

    /**
     * EXTRA_REENTER is not written here, so onCreate reads it back as false.
     */
    public static MultipleRegistrationDialog newInstance(RegistrationType regType, String title, JSONArray players, int order, int pos) {
        Bundle args = new Bundle();
        args.putString(EXTRA, players.toString());
        args.putString(EXTRA_TITLE, title);
        args.putSerializable(EXTRA_REG_TYPE, regType);
        args.putInt(EXTRA_ORDER, order);
        args.putInt(EXTRA_POS, pos);
        MultipleRegistrationDialog dialog = new MultipleRegistrationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Same as the other factory, plus the reenter flag used when the delete button reopens a
     * single seat.
     */
    public static MultipleRegistrationDialog newInstance(RegistrationType regType, String title, JSONArray players, int order, int pos, boolean newPlayer) {
        Bundle args = new Bundle();
        args.putString(EXTRA, players.toString());
        args.putString(EXTRA_TITLE, title);
        args.putSerializable(EXTRA_REG_TYPE, regType);
        args.putInt(EXTRA_ORDER, order);
        args.putInt(EXTRA_POS, pos);
        args.putBoolean(EXTRA_REENTER, newPlayer);
        MultipleRegistrationDialog dialog = new MultipleRegistrationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments every field keeps its default and players stays null.
        if (args == null) return;
        String json = args.getString(EXTRA);
        title = args.getString(EXTRA_TITLE);
        regType = (RegistrationType) args.getSerializable(EXTRA_REG_TYPE);
        order = args.getInt(EXTRA_ORDER);
        currentPos = args.getInt(EXTRA_POS);
        reenter = args.getBoolean(EXTRA_REENTER);
        try {
            // If parsing fails, the exception is only printed and players stays null.
            players = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // order 0 uses the standard layout, any other order the pairs layout; both must contain
        // all four seat views.
        if(order==0) {
            rootView = inflater.inflate(R.layout.dialog_multiple_registration, container, false);
        } else {
            rootView = inflater.inflate(R.layout.dialog_multiple_registration_pairs, container, false);
        }
        View north = rootView.findViewById(R.id.item_north);
        View south = rootView.findViewById(R.id.item_south);
        View east = rootView.findViewById(R.id.item_east);
        View west = rootView.findViewById(R.id.item_west);

        // All seats start hidden; prepareItem makes a seat visible only when a player is assigned
        // to it.
        north.setVisibility(View.GONE);
        south.setVisibility(View.GONE);
        east.setVisibility(View.GONE);
        west.setVisibility(View.GONE);

        Activity activity = getActivity();
        // On every PLAYERS_UPDATED event from the service, names from the service's player list
        // are copied into the matching seat fields, skipping empty names and entries without Pos.
        if(activity != null && activity instanceof GameActivity) {
            SpinnerService service = ((GameActivity)getActivity()).getService();
            if (service != null) {
                service.RegisterEventCallback(event -> {
                    if (event == Event.PLAYERS_UPDATED) {
                        JSONObject playersData = service.generatePlayerList();
                        JSONArray players = playersData.optJSONArray("Players");
                        if (players != null) {
                            for (int i = 0; i < players.length(); i++) {
                                JSONObject playerObj = players.optJSONObject(i);
                                if (playerObj != null) {
                                    String name = playerObj.optString("Name", null);
                                    if (name != null && !name.isEmpty()) {
                                        int pos = playerObj.optInt("Pos", -1);
                                        if (pos != -1) {
                                            // Pos numbering here is 0 north, 1 east, 2 south, 3
                                            // west, which differs from the currentPos numbering;
                                            // the delete button swaps 1 and 2 for this reason.
                                            switch (pos) {
                                                case 0: {
                                                    getEditText(north).setText(name);
                                                    break;
                                                }
                                                case 1: {
                                                    getEditText(east).setText(name);
                                                    break;
                                                }
                                                case 2: {
                                                    getEditText(south).setText(name);
                                                    break;
                                                }
                                                case 3: {
                                                    getEditText(west).setText(name);
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        View currentView = null;
        JSONObject currentPlayer = null;
        // Single-player case: the dialog already exists when onCreateView runs, so this title
        // replaces the one set in onCreateDialog.
        if (players.length()==1) {
            getDialog().setTitle("Player registration");
            try {
                currentPlayer = players.getJSONObject(0);
                if(currentPos==0) {
                    currentView = north;
                    north.setVisibility(View.VISIBLE);
                } else if(currentPos==1) {
                    currentView = south;
                    south.setVisibility(View.VISIBLE);
                } else if(currentPos==2) {
                    currentView = east;
                    east.setVisibility(View.VISIBLE);
                } else if(currentPos==3) {
                    currentView = west;
                    west.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prepareItem(currentView, currentPlayer, rootView.findViewById(R.id.bt_ok), currentPos);
        } else {
            // Multi-player case: the seat comes from the PosTitle text. An unrecognised title
            // leaves type at -1, no case matches, and that player is skipped.
            for (int i = 0; i < players.length(); i++) {
                try {
                    JSONObject item = players.getJSONObject(i);
                    int type = -1;
                    switch (item.optString("PosTitle")) {
                        case "North": {
                            type = 0;
                            break;
                        }
                        case "South": {
                            type = 1;
                            break;
                        }
                        case "East": {
                            type = 2;
                            break;
                        }
                        case "West": {
                            type = 3;
                            break;
                        }
                    }
                    // The last argument is the index used by the search-options button to look the
                    // player up in players: north 0, west 3, south 2 and east 1 when order is 0,
                    // otherwise south 1 and east 2.
                    switch (type) {
                        case 0: {
                            prepareItem(north, item, rootView.findViewById(R.id.bt_ok), 0);
                            break;
                        }
                        case 1: {
                            prepareItem(south, item, rootView.findViewById(R.id.bt_ok), order==0?2:1);
                            break;
                        }
                        case 2: {
                            prepareItem(east, item, rootView.findViewById(R.id.bt_ok), order==0?1:2);
                            break;
                        }
                        case 3: {
                            prepareItem(west, item, rootView.findViewById(R.id.bt_ok), 3);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Cancel is routed through onClick, which dismisses the dialog.
        rootView.findViewById(R.id.bt_cancel).setOnClickListener(this);

        return rootView;
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens, until the user taps a field.
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Multiple player registration");
        Window window = dialog.getWindow();
        if(window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        return dialog;
    }

    /**
     * Fills one seat view from playerInfo and attaches its clear, OK, enter-text, search and
     * delete handlers. mPos is the index into players used by the search button.
     */
    private void prepareItem(final View item, final JSONObject playerInfo, final View okButton, int mPos) {
        // One-element arrays let the lambdas below replace the player object and last seen name
        // after registration succeeds.
        final JSONObject[] pInfo = {playerInfo};
        final String[] prevSurname = {""};

        String state = playerInfo.optString("State");
        final PlayerType type = PlayerType.parse(playerInfo.optInt("PlayerType"));
        final String curSurname = playerInfo.optString("Name");
        playerInfo.optString("UserID");
        final String email = playerInfo.optString("email");
        final int pos = playerInfo.optInt("Pos");
        final String posTitle = playerInfo.optString("PosTitle");

        int state_res;
        // State "0" and any unknown value map to user_state_0; "1" and "2" both map to
        // user_state_2. The icon is hidden right after.
        switch (state) {
            case "0": {
                state_res = R.drawable.user_state_0;
                break;
            }
            case "1": {
                state_res = R.drawable.user_state_2;
                break;
            }
            case "2": {
                state_res = R.drawable.user_state_2;
                break;
            }
            default : {
                state_res = R.drawable.user_state_0;
            }
        }

        ((ImageView)item.findViewById(R.id.iv_reg_status)).setImageResource(state_res);

        ((ImageView)item.findViewById(R.id.iv_reg_status)).setVisibility(View.GONE);

        ((TextView)item.findViewById(R.id.tv_title)).setText(posTitle);

        // The hint shows the dialog title passed to newInstance.
        getEditText(item).setHint(title);

        getEditText(item).setEnabled(true);

        item.findViewById(R.id.bt_clear).setEnabled(true);
        // After the text is cleared the selection is max(0 - 1, 0) = 0. OK is re-enabled because a
        // successful registration disables it.
        item.findViewById(R.id.bt_clear).setOnClickListener(v -> {
            EditText et = getEditText(item);
            et.setText("");
            et.setSelection(Math.max(et.getText().length() - 1, 0));

            item.findViewById(R.id.bt_ok).setEnabled(true);
        });

        item.findViewById(R.id.bt_ok).setEnabled(true);
        // Sends a one-element list with this seat's text and its Pos. When a callback is set,
        // polling starts only when the callback calls valuePassed; otherwise it starts at once.
        item.findViewById(R.id.bt_ok).setOnClickListener(v -> {
            ArrayList<String> result = new ArrayList<>();
            result.add(getText(item));

            if (callback != null) {
                callback.onClick(result, pos, new VCallback() {
                    @Override
                    public void valuePassed(String value) {
                        registerPlayer(item, prevSurname, pInfo, posTitle);
                    }
                });
            } else {
                registerPlayer(item, prevSurname, pInfo, posTitle);
            }
        });

        // Recorded so startRegisteringPlayers can gather this seat's text.
        addedViews.add(item);

        item.findViewById(R.id.btns_panel).setVisibility(View.VISIBLE);

        Button btEnterText = item.findViewById(R.id.btns_panel).findViewById(R.id.bt_enter_text);
        // Typing a name is offered only for NOT_REGISTERED and SIMPLE_NAME players.
        if (type == PlayerType.NOT_REGISTERED || type == PlayerType.SIMPLE_NAME) {
            btEnterText.setVisibility(View.VISIBLE);
        } else {
            btEnterText.setVisibility(View.GONE);
        }
        btEnterText.setOnClickListener(v -> {
            final GameActivity activity = (GameActivity)getActivity();
            // Asks the activity to register this Pos with BPM. When it reports back, a wait dialog
            // is shown and the name is polled after 500 ms, as in registerPlayer.
            activity.OnPlayerRegistrationTypeSelected(pos, RegistrationType.BPM, false, (playerObj) -> {
                startWait();

                Handler handler = new Handler();
                handler.postDelayed(() -> updateRegistrationName(item, 0, posTitle, prevSurname, pInfo), 500);
            });
        });

        Button btSearchOptions = item.findViewById(R.id.btns_panel).findViewById(R.id.bt_other_search_options);
        btSearchOptions.setOnClickListener(v -> {
            JSONObject userInfo;
            // With several players the seat's mPos index is used; a lone player is always at index
            // 0.
            if (players.length() > 1) {
                userInfo = players.optJSONObject(mPos);
            } else {
                userInfo = players.optJSONObject(0);
            }

            final GameActivity activity = (GameActivity)getActivity();
            activity.StartPlayerRegistrationTypeSelect(userInfo, false, pos, order);
        });

        Button btDelete = item.findViewById(R.id.btns_panel).findViewById(R.id.bt_delete_number);
        // Clears the field and replaces this dialog with a single-seat re-entry dialog for the
        // current player data.
        btDelete.setOnClickListener(v -> {
            EditText et = getEditText(item);
            et.setText("");
            et.setSelection(Math.max(et.getText().length() - 1, 0));

            JSONArray userInfo = new JSONArray();
            userInfo.put(pInfo[0]);

            // Converts Pos numbering to currentPos numbering: Pos 1 (east) becomes currentPos 2,
            // which shows the east view; 0 and 3 are unchanged.
            MultipleRegistrationDialog dialog = MultipleRegistrationDialog.newInstance(regType, title, userInfo, order, pos == 1 ? 2 : pos == 2 ? 1 : pos, true);
            dialog.show(getFragmentManager(), null);
            // The new dialog reports to the same receiver as this one.
            dialog.setCallback(callback);

            dismiss();
        });

        // The keyboard type follows regType; see getInputType.
        getEditText(item).setInputType(getInputType());
        getEditText(item).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ((ImageView) item.findViewById(R.id.iv_reg_status)).setImageResource(TextUtils.isEmpty(getText(item)) ? R.drawable.user_state_2 : R.drawable.user_state_1);
            }
        });

        item.setVisibility(View.VISIBLE);

        // Baseline for updateRegistrationName: polling waits for a name different from the one
        // shown at setup.
        prevSurname[0] = curSurname;

        // A player with an email is treated as already registered: the name is shown and only the
        // delete button is offered.
        if (!email.isEmpty()) {
            getEditText(item).setText(curSurname);

            btDelete.setVisibility(View.VISIBLE);
            btEnterText.setVisibility(View.GONE);
            btSearchOptions.setVisibility(View.GONE);
        } else {
            btDelete.setVisibility(View.GONE);
        }

        // Re-entry overrides the email branch so the seat can be registered again.
        if (reenter) {
            btDelete.setVisibility(View.GONE);
            if (type == PlayerType.NOT_REGISTERED || type == PlayerType.SIMPLE_NAME) {
                btEnterText.setVisibility(View.VISIBLE);
            } else {
                btEnterText.setVisibility(View.GONE);
            }
            btSearchOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the wait dialog and checks for the new name after 500 ms, starting at retry count 0.
     */
    final void registerPlayer(View item, String[] prevSurname, JSONObject[] pInfo, String posTitle) {
        startWait();

        Handler handler = new Handler();
        handler.postDelayed(() -> updateRegistrationName(item, 0, posTitle, prevSurname, pInfo), 500);
    }

    /**
     * Polls the game's player list for the seat whose PosTitle matches. When its Name differs from
     * lastSurname, it stores the new name and player, switches the buttons to the registered
     * layout and hides the wait dialog. The first check is at 500 ms and retries come every 300 ms
     * up to repeatCount 15, which makes 16 checks ending about 500 + 15 × 300 = 5000 ms after the
     * start.
     */
    private void updateRegistrationName(final View item, final int repeatCount, final String posTitle, final String[] lastSurname, final JSONObject[] pInfo) {
        try {
            JSONArray players = ((GameActivity) getActivity()).m_GameJSInterface.getJSInterface().GetPlayersInfoForRegistration().getJSONArray("Players");
            for (int i = 0; i < players.length(); i++) {
                String tmpPosTitle = ((JSONObject) players.get(i)).getString("PosTitle");
                String surname = ((JSONObject) players.get(i)).getString("Name");

                // Seats are matched by PosTitle text, not by Pos number.
                if (tmpPosTitle.equals(posTitle)) {
                    if (!surname.equals(lastSurname[0])) {
                        getActivity().runOnUiThread(() -> getEditText(item).setText(surname));

                        lastSurname[0] = surname;

                        // The fresh entry replaces the player object, so a later delete reopens
                        // the dialog with the registered data.
                        pInfo[0] = (JSONObject)players.get(i);

                        View parent = item.findViewById(R.id.btns_panel);
                        parent.findViewById(R.id.bt_delete_number).setEnabled(true);

                        item.findViewById(R.id.bt_ok).setEnabled(false);

                        parent.findViewById(R.id.bt_enter_text).setVisibility(View.GONE);
                        parent.findViewById(R.id.bt_other_search_options).setVisibility(View.GONE);
                        parent.findViewById(R.id.bt_delete_number).setVisibility(View.VISIBLE);

                        stopWait();

                        return;
                    } else {
                        // Name not changed yet: try again in 300 ms with the count incremented.
                        if (repeatCount < 15) {
                            Handler handler = new Handler();
                            handler.postDelayed(() -> updateRegistrationName(item, repeatCount + 1, posTitle, lastSurname, pInfo), 300);
                        } else {
                            getActivity().runOnUiThread(() -> getEditText(item).setText(surname));

                            View parent = item.findViewById(R.id.btns_panel);
                            parent.findViewById(R.id.bt_delete_number).setEnabled(true);

                            item.findViewById(R.id.bt_ok).setEnabled(false);

                            parent.findViewById(R.id.bt_enter_text).setVisibility(View.GONE);
                            parent.findViewById(R.id.bt_other_search_options).setVisibility(View.GONE);
                            parent.findViewById(R.id.bt_delete_number).setVisibility(View.VISIBLE);

                            stopWait();
                        }

                        return;
                    }
                }
            }
            // No entry had this seat's PosTitle, so polling ends.
            stopWait();
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            stopWait();
        }
    }

    /**
     * Keeps the activity so the matching stopWait can reach it after this dialog is dismissed.
     */
    private void startWait() {
        final GameActivity activity = (GameActivity) getActivity();
        waitActivity = activity;
        activity.Wait("Synchronizing player", "");
    }

    private void stopWait() {
        final GameActivity activity = waitActivity;
        if (activity != null) {
            activity.hideWaitDialog();
        }
    }

    /**
     * SBU, DBF and NBF get a numeric keyboard; every other type gets plain text.
     */
    private int getInputType() {
        switch (regType) {
            case SBU: {
                return InputType.TYPE_CLASS_NUMBER;
            }
            case DBF: {
                return InputType.TYPE_CLASS_NUMBER;
            }
            case NBF: {
                return InputType.TYPE_CLASS_NUMBER;
            }
            default: {
                return InputType.TYPE_CLASS_TEXT;
            }
        }
    }

    private EditText getEditText(View parent) {
        return parent.findViewById(R.id.et_value);
    }

    private String getText(View parent) {
        EditText et = parent.findViewById(R.id.et_value);
        String text = et.getText().toString();
        return text;
    }

    /**
     * Cancel only dismisses. bt_ok reports every seat's text before dismissing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel: {
                dismiss();
                break;
            } case R.id.bt_ok: {
                startRegisteringPlayers();
                dismiss();
                break;
            }
        }
    }

    /**
     * Sends all seat texts in addedViews order with pos 0 and a null VCallback, so a Callback
     * implementation must accept a null third argument.
     */
    private void startRegisteringPlayers() {
        ArrayList<String> result = new ArrayList<>();
        for (View item : addedViews) {
            result.add(getText(item));
        }
        if (callback != null) {
            callback.onClick(result, 0, null);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives entered values. Per-seat confirmation passes one value, that seat's Pos and a
     * VCallback to call once polling should start.
     */
    public interface Callback {
        void onClick(List<String> value, int pos, VCallback valueCallback);
    }
}
