/*
 * Shows a dialog for describing an alert on a bid. It draws the auction so far into a four-column
 * seat table. It then offers free text, a predefined alert type, or, for the OTHER type, an extra
 * panel of forcing, point range, suit lengths, stoppers and controls. The constructor parses the
 * bid string, builds alertBidSequence and the header, and wires the controls; alertOption decides
 * which controls show. onOk packs the chosen values into an AlertInfo, hands it to the callback
 * and dismisses, and dismissal hides the keyboard after a short delay.
 */
package com.caltalor.alert_panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.entities.AlertInfo;
import com.caltalor.enums.AlertOption;
import com.caltalor.utilities.KeyBoardUtils;

public class AlertPanelDialog extends Dialog implements DialogInterface.OnDismissListener {

    /**
     * Raw auction string from the caller, dash-separated with an optional seat prefix such as
     * "N_"; when null, no table rows are drawn and the header shows "-/-".
     */
    private final String bid;
    private final AlertCallback callback;
    private final View customView;
    private final Spinner spinner;
    private final Button btOk;
    private final Button btCancel;
    private final EditText editText;
    private final TextView tvHeader;
    /**
     * One of the AlertOption values; it decides whether the text field, the type spinner or both
     * are shown.
     */
    private final int alertOption;
    /**
     * Seat prefix plus the non-pass bids joined by dashes, ending with the newest bid marked by
     * "!". It is built in the constructor and sent with the AlertInfo.
     */
    private String alertBidSequence = "";
    private Spinner spForcing;
    private ArrayAdapter<Forcing> spForcingAdapter;

    @SuppressLint("InflateParams")
    public AlertPanelDialog(final Activity context, final String bid, final AlertCallback callback, final int alertOption) {
        super(context);
        this.bid = bid;
        this.callback = callback;
        this.alertOption = alertOption;
        customView = getLayoutInflater().inflate(R.layout.dialog_alert_bidding_panel, null, false);
        tvHeader = customView.findViewById(R.id.tv_explanation);
        editText = customView.findViewById(R.id.editText);
        spinner = customView.findViewById(R.id.spinner);
        // These read customView and editText, so they must come after the inflation and lookups
        // above.
        setVisibilityOfEditTextOption(alertOption);
        setVisibilityOfSpinnerOption(alertOption);
        initExtraSection(context, customView);



        // The type spinner lists every AlertType in declaration order, so position 0 is NONE.
        AlertType[] aTypes = AlertType.values();
        spinner.setAdapter(new Adapter(context, R.layout.spinner_item, aTypes));
        TableLayout table = customView.findViewById(R.id.table_layout_bid);
        // Stays "-/-" when bid is null or holds only passes, and in that case it becomes the
        // header text.
        String newBid = "-/-";
        alertBidSequence = "";
        if (bid != null) {
            String b = bid;
            // A trailing "!" marks the newest bid; adding it when absent lets that bid carry the
            // mark into newBid and the table.
            if (!b.endsWith("!")) {
                b += "!";
            }
            TableRow row = null;
            String[] arr = b.split("-");
            int col = 0;
            String lastBid = null;
            for (int i = 0; i < arr.length; i++) {
                // Every fourth cell starts a fresh row, filled in N, E, S, W order.
                if (col % 4 == 0) {
                    row = inflateRowBid();
                    col = 0;
                }
                TextView tv = null;
                // A "X_" prefix names the first bidder's seat; the seats before it get placeholders
                if (arr[i].length() > 1 && arr[i].charAt(1) == '_') {
                    char who = arr[i].charAt(0);

                    if (who == 'W') {
                        tv = row.findViewById(R.id.tv_alert_bid_n);
                        tv.setText("-/-");
                        tv = row.findViewById(R.id.tv_alert_bid_e);
                        tv.setText("-/-");
                        tv = row.findViewById(R.id.tv_alert_bid_s);
                        tv.setText("-/-");
                        col = 3;
                    }
                    if (who == 'S') {
                        tv = row.findViewById(R.id.tv_alert_bid_n);
                        tv.setText("-/-");
                        tv = row.findViewById(R.id.tv_alert_bid_e);
                        tv.setText("-/-");
                        col = 2;
                    }
                    if (who == 'E') {
                        tv = row.findViewById(R.id.tv_alert_bid_n);
                        tv.setText("-/-");
                        col = 1;
                    }
                    alertBidSequence = arr[i].substring(0, 2);
                    arr[i] = arr[i].substring(2);
                }
                switch (col) {
                    case 0:
                        tv = row.findViewById(R.id.tv_alert_bid_n);
                        break;
                    case 1:
                        tv = row.findViewById(R.id.tv_alert_bid_e);
                        break;
                    case 2:
                        tv = row.findViewById(R.id.tv_alert_bid_s);
                        break;
                    case 3:
                        tv = row.findViewById(R.id.tv_alert_bid_w);
                        break;
                }

                String bidToAdd;
                // Passes show as "-" and are left out of both alertBidSequence and newBid.
                if (arr[i].equals("PASS")) {
                    bidToAdd = "-";
                } else {
                    bidToAdd = arr[i];
                    newBid = bidToAdd.endsWith("!") ? bidToAdd : bidToAdd + "!";
                    // The latest non-pass bid is skipped here because it is appended through newBid
                    // after the loop.
                    if (lastBid != null) {
                        alertBidSequence += lastBid + "-";
                    }
                    lastBid = arr[i];
                }
                tv.setText(bidToAdd);
                // With more than three entries, each new row is attached as soon as its North cell
                // is filled; the same row reference then keeps receiving the later cells.
                if (col == 0 && arr.length > 3) {
                    table.addView(row);
                    col = 0;
                }
                // A first row that starts at a later seat and does not hold the whole auction is
                // attached here.
                if (i == 0 && col > 0 && col + arr.length > 4) {
                    table.addView(row);
                }
                // Auctions of up to three entries attach their row after the last cell, unless the
                // first-row check above already did.
                if (arr.length <= 3 && arr.length - 1 == i) {
                    table.addView(row);
                }
                col++;
            }
        }
        // For "N_1C-PASS-1H" the loop leaves alertBidSequence as "N_1C-" and newBid as "1H!",
        // which gives "N_1C-1H!" and the header text "1H".
        alertBidSequence += newBid;
        String b = newBid.replace("!", "");
        tvHeader.setText(String.format(context.getString(R.string.alert_title_template), b));

        // Spinner positions are one more than AlertType ids, so pos - 1 is compared with getId.
        // Position 12 is OTHER (id 11) and shows the extra panel; position 0 is NONE (id -1) and
        // disables OK.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {

                setExtraPanelEnabled((pos - 1) == AlertType.OTHER.getId());
                setOKButtonEnabled(pos - 1 != AlertType.NONE.getId());
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }

        });

        setContentView(customView);

        btOk = customView.findViewById(R.id.alert_ok);
        btCancel = customView.findViewById(R.id.alert_cancel);
        btOk.setOnClickListener(v -> onOk());
        btCancel.setOnClickListener(v -> dismiss());
        // Registering the dismiss listener and setting the owner activity lets onDismiss reach the
        // activity whose keyboard it hides.
        setOnDismissListener(this);
        setOwnerActivity(context);
    }

    /**
     * Rows are inflated without a parent; the constructor decides when each one is added to the
     * table.
     */
    private TableRow inflateRowBid() {
        return (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.dialog_alert_bid_row, null, false);
    }

    /**
     * btOk is assigned only after the spinner listener is registered in the constructor, so calls
     * made before then do nothing.
     */
    private void setOKButtonEnabled(final boolean enabled) {
        if (btOk != null) {
            btOk.setEnabled(enabled);
        }
    }

    /**
     * Fills the forcing spinner, the four stopper spinners and the four control spinners with
     * every value of their enum; onOk reads them back by the same view ids.
     */
    private void initExtraSection(Context context, View v) {
        spForcing = v.findViewById(R.id.sp_forcing);
        Forcing[] forcingArr = Forcing.values();
        spForcingAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, forcingArr);
        spForcing.setAdapter(spForcingAdapter);

        setSuitSpinnerStop(context, v, R.id.sp_spades_stop);
        setSuitSpinnerStop(context, v, R.id.sp_hearts_stop);
        setSuitSpinnerStop(context, v, R.id.sp_diamonds_stop);
        setSuitSpinnerStop(context, v, R.id.sp_clubs_stop);

        setSuitSpinnerControl(context, v, R.id.sp_spades_control);
        setSuitSpinnerControl(context, v, R.id.sp_hearts_control);
        setSuitSpinnerControl(context, v, R.id.sp_diamonds_control);
        setSuitSpinnerControl(context, v, R.id.sp_clubs_control);
    }

    private void setSuitSpinnerControl(Context context, View v, int id) {
        ArrayAdapter<Control> arrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, Control.values());
        Spinner sp = v.findViewById(id);

        sp.setAdapter(arrayAdapter);
    }

    private void setSuitSpinnerStop(Context context, View v, int id) {
        ArrayAdapter<Stopper> arrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, Stopper.values());
        Spinner sp = v.findViewById(id);

        sp.setAdapter(arrayAdapter);
    }

    /**
     * The panel is visible only while OTHER is selected; GONE also removes its space from the
     * layout.
     */
    private void setExtraPanelEnabled(final boolean enabled) {

        customView.findViewById(R.id.extra_panel).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The type spinner and its label show only for FastSelections and Advanced.
     */
    private void setVisibilityOfSpinnerOption(int alertOption) {
        boolean bVisible = alertOption == AlertOption.FastSelections.value()
                || alertOption == AlertOption.Advanced.value();
        spinner.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        View v = customView.findViewById(R.id.textView6);
        v.setVisibility(bVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The text field and its title show for EnterText and Advanced. Only then does typing toggle
     * OK, which is enabled while the text is non-empty. Both this watcher and the spinner listener
     * drive OK, so the latest event decides its state.
     */
    private void setVisibilityOfEditTextOption(int alertOption) {
        TextView tvTitle = customView.findViewById(R.id.tv_alert_title);
        boolean bVisible = alertOption == AlertOption.EnterText.value()
                || alertOption == AlertOption.Advanced.value();
        tvTitle.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        editText.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        if (bVisible) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before,
                                          final int count) {

                    setOKButtonEnabled(s.length() > 0);
                }

                @Override
                public void afterTextChanged(final Editable s) {

                }
            });

        }

    }

    /**
     * The extra-panel values are read only when OTHER is selected; for any other type those
     * AlertInfo fields are left as the new AlertInfo holds them. Text, sequence and type id are
     * set in every mode, even when the spinner is hidden.
     */
    public void onOk() {
        final String text = editText.getText().toString();
        AlertType typeSelected = (AlertType) (spinner.getSelectedItem());
        if (alertOption == AlertOption.Advanced.value()) {
        } else if (alertOption == AlertOption.FastSelections.value()) {

        }
        AlertInfo ai = new AlertInfo();
        if (typeSelected == AlertType.OTHER) {

            int val = ((Forcing) spForcing.getSelectedItem()).val();
            // Empty or non-numeric fields become 0 through getEditTextValueInt.
            int hcpMin = getEditTextValueInt(R.id.hcp_min);
            int hcpMax = getEditTextValueInt(R.id.hcp_max);
            int spadesMin = getEditTextValueInt(R.id.spades_min);
            int spadesMax = getEditTextValueInt(R.id.spades_max);
            int heartMin = getEditTextValueInt(R.id.hearts_min);
            int heartsMax = getEditTextValueInt(R.id.hearts_max);
            int diamondsMin = getEditTextValueInt(R.id.diamonds_min);
            int diamondsMax = getEditTextValueInt(R.id.diamonds_max);
            int clubsMin = getEditTextValueInt(R.id.clubs_min);
            int clubsMax = getEditTextValueInt(R.id.clubs_max);
            int spadesStopper = getStopperValue(R.id.sp_spades_stop);
            int heartStopper = getStopperValue(R.id.sp_hearts_stop);
            int diamondStopper = getStopperValue(R.id.sp_diamonds_stop);
            int clubStopper = getStopperValue(R.id.sp_clubs_stop);
            int spadesControl = getControlValue(R.id.sp_spades_control);
            int hearsControl = getControlValue(R.id.sp_hearts_control);
            int diamondsControl = getControlValue(R.id.sp_diamonds_control);
            int clubsControl = getControlValue(R.id.sp_clubs_control);

            ai.setForcing(val);
            ai.setMinHcp(hcpMin);
            ai.setMaxHcp(hcpMax);
            ai.setMinSpades(spadesMin);
            ai.setMaxSpades(spadesMax);
            ai.setMinHearts(heartMin);
            ai.setMaxHearts(heartsMax);
            ai.setMinDiamonds(diamondsMin);
            ai.setMaxDiamonds(diamondsMax);
            ai.setMinClubs(clubsMin);
            ai.setMaxClubs(clubsMax);
            ai.setSpadeStopper(spadesStopper);
            ai.setHeartStopper(heartStopper);
            ai.setDiamondStopper(diamondStopper);
            ai.setClubStopper(clubStopper);
            ai.setSpadeControl(spadesControl);
            ai.setHeartControl(hearsControl);
            ai.setDiamondsControl(diamondsControl);
            ai.setClubsControl(clubsControl);
        }

        // The seat prefix is optional. The count includes passes: "N_1C-PASS-1H"
        // gives 3.
        if (bid != null && bid.length() > 0) {
            String[] tmp = bid.split("_");
            ai.setBidNum(tmp[tmp.length - 1].split("-").length);
        }
        ai.setAlertBidSequence(alertBidSequence);
        ai.setAlertText(text);
        ai.setAlertPredefinedType(typeSelected.getId());
        // The callback gets the AlertInfo before the dialog is dismissed.
        callback.onSelected(ai);
        dismiss();
    }

    /**
     * Returns the code of the selected stopper; for example, DoubleStopper gives 4.
     */
    private int getStopperValue(int id) {
        Spinner s = customView.findViewById(id);
        return ((Stopper) s.getSelectedItem()).val();
    }

    /**
     * Returns the code of the selected control; for example, FirstControl gives 3.
     */
    private int getControlValue(int id) {
        Spinner s = customView.findViewById(id);
        return ((Control) s.getSelectedItem()).val();
    }

    @NonNull
    private String getEditTextValue(int id) {
        EditText et = customView.findViewById(id);
        return et.getText().toString();
    }

    /**
     * Any parse failure returns 0, so "" and "12a" both give 0, while "12" gives 12.
     */
    private int getEditTextValueInt(int id) {
        try {
            return Integer.parseInt(getEditTextValue(id));
        } catch (Throwable ignore) {
        }
        return 0;
    }

    /**
     * The keyboard of the owner activity is hidden 250 ms after dismissal, posted through a
     * Handler on the current thread's looper.
     */
    @Override
    public void onDismiss(final DialogInterface dialogInterface) {

        new Handler().postDelayed(() -> KeyBoardUtils.hideKeyboard(getOwnerActivity()), 250);
    }

    /**
     * Labels each AlertType by its string resource; a plain ArrayAdapter would show the enum's
     * toString instead.
     */
    private static class Adapter extends ArrayAdapter<AlertType> {

        public Adapter(@NonNull final Context context, final int resource, @NonNull final AlertType[] objects) {

            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {

            final View v = super.getView(position, convertView, parent);
            final TextView tv = v.findViewById(android.R.id.text1);
            tv.setText(getItem(position).getStringResId());
            return v;
        }

        /**
         * Drop-down rows reuse getView, so they get the same item layout and label as the closed
         * spinner.
         */
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);
            final TextView tv = v.findViewById(android.R.id.text1);
            tv.setText(getItem(position).getStringResId());
            return v;
        }
    }

    private static final int KEYBOARD_HIDING_DELAY = 250;
}
