/*
 * Shows one board's hand record: a compass-shaped layout of high-card points, a per-seat,
 * per-strain table from DDGrid with the par contract's cell painted red, the par text, and the
 * four hands split by suit with dealer and vulnerability. newInstance stores its inputs in static
 * fields, not arguments, so onCreateDialog reads whatever the most recent newInstance call stored.
 * With a null grid, only the caption "No results" replaces the content. The host must be a
 * GameActivity, since it is cast as one for the button and the table selection request.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.distribution.DistributionHelper;
import com.caltalor.SpinnerApp.distribution.Player;
import com.caltalor.SpinnerApp.entities.DDGrid;
import com.caltalor.SpinnerApp.ui.GameActivity;
import com.caltalor.utilities.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HandRecordDialog extends DialogFragment {

    /**
     * These static fields are shared by every instance and are overwritten by each newInstance
     * call.
     */
    static DDGrid ddGrid;
    static String caption;
    static String distribution;
    static String vuln;
    static String dealer;
    public static final String BUNDLE_PLAYED_BOARDS = "bundle-played";

    /**
     * Looks up the cell by ID inside the given row, sets white text, then hands the cell to
     * setIcon.
     */
    private void buildRow(int TEXTVIEW_ID, TableRow tr, String text) {
        TextView tv = (TextView) (tr.findViewById(TEXTVIEW_ID));
        tv.setTextColor(Color.WHITE);
        tv.setText(text);
        setIcon(TEXTVIEW_ID, tv);
    }

    private void setIcon(int TEXTVIEW_ID, TextView tv) {
        int iconID = 0;
        // Only the spades cell carries an icon
        if (TEXTVIEW_ID == R.id.tv_hspades)
            iconID = R.drawable.bn_spade_brd;

        if (iconID != 0)
            tv.setCompoundDrawables(getResources().getDrawable(iconID), null, null, null);
    }

    /**
     * Both indices are child positions: row counts every child of the table, including any that
     * precede the four added rows, and col counts cells within that row.
     */
    private View getCellAtPos(TableLayout table, int row, int col) {
        TableRow tr = (TableRow) table.getChildAt(row);
        return tr.getChildAt(col);
    }


    public static HandRecordDialog newInstance(DDGrid hand_grid, String distribution_string, String vulnerability_string, String dealer_string, String dialog_caption) {
        HandRecordDialog frag = new HandRecordDialog();

        ddGrid = hand_grid;
        distribution = distribution_string;
        vuln = vulnerability_string;
        dealer = dealer_string;
        caption = dialog_caption;

        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ScrollView v = inflateDialogLayout();

        final TableLayout tl = (TableLayout) v.findViewById(R.id.table_layout);

        // Copied into a local so the "No results" fallback leaves the static caption untouched.
        String dialog_caption = caption;

        LinearLayout ll = new LinearLayout(this.getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);

        if (ddGrid != null) {
            TableLayout tl_hcp = (TableLayout) v.findViewById(R.id.hcp_table);

            // North row
            TableRow tr = inflateHCPRow();
            buildRow(R.id.tv_c0, tr, "");
            buildRow(R.id.tv_c1, tr, ddGrid.getNorth_HCP());
            buildRow(R.id.tv_c2, tr, "");
            tl_hcp.addView(tr);

            // West & East row
            tr = inflateHCPRow();
            buildRow(R.id.tv_c0, tr, ddGrid.getWest_HCP());
            buildRow(R.id.tv_c1, tr, "HCP");
            buildRow(R.id.tv_c2, tr, ddGrid.getEast_HCP());
            tl_hcp.addView(tr);

            // South row
            tr = inflateHCPRow();
            buildRow(R.id.tv_c0, tr, "");
            buildRow(R.id.tv_c1, tr, ddGrid.getSouth_HCP());
            buildRow(R.id.tv_c2, tr, "");
            tl_hcp.addView(tr);

            // The seat rows are added in the order N, S, E, W; the row numbers chosen below for
            // the par cell follow this order.
            tr = inflateRow();
            buildRow(R.id.tv_direction, tr, "N");
            buildRow(R.id.tv_nt, tr, ddGrid.getNorth_Notrump());
            buildRow(R.id.tv_spades, tr, ddGrid.getNorth_Spades());
            buildRow(R.id.tv_hearts, tr, ddGrid.getNorth_Hearts());
            buildRow(R.id.tv_diamonds, tr, ddGrid.getNorth_Diamonds());
            buildRow(R.id.tv_clubs, tr, ddGrid.getNorth_Clubs());
            tl.addView(tr);

            tr = inflateRow();
            buildRow(R.id.tv_direction, tr, "S");
            buildRow(R.id.tv_nt, tr, ddGrid.getSouth_Notrump());
            buildRow(R.id.tv_spades, tr, ddGrid.getSouth_Spades());
            buildRow(R.id.tv_hearts, tr, ddGrid.getSouth_Hearts());
            buildRow(R.id.tv_diamonds, tr, ddGrid.getSouth_Diamonds());
            buildRow(R.id.tv_clubs, tr, ddGrid.getSouth_Clubs());
            tl.addView(tr);

            tr = inflateRow();
            buildRow(R.id.tv_direction, tr, "E");
            buildRow(R.id.tv_nt, tr, ddGrid.getEast_Notrump());
            buildRow(R.id.tv_spades, tr, ddGrid.getEast_Spades());
            buildRow(R.id.tv_hearts, tr, ddGrid.getEast_Hearts());
            buildRow(R.id.tv_diamonds, tr, ddGrid.getEast_Diamonds());
            buildRow(R.id.tv_clubs, tr, ddGrid.getEast_Clubs());
            tl.addView(tr);

            tr = inflateRow();
            buildRow(R.id.tv_direction, tr, "W");
            buildRow(R.id.tv_nt, tr, ddGrid.getWest_Notrump());
            buildRow(R.id.tv_spades, tr, ddGrid.getWest_Spades());
            buildRow(R.id.tv_hearts, tr, ddGrid.getWest_Hearts());
            buildRow(R.id.tv_diamonds, tr, ddGrid.getWest_Diamonds());
            buildRow(R.id.tv_clubs, tr, ddGrid.getWest_Clubs());
            tl.addView(tr);

            // The par bid's second character picks the strain column: NT 1, spades 2, hearts 3,
            // diamonds 4, clubs 5. Any other character leaves 0.
            int column = 0;
            char next;
            if (ddGrid.getParBid() != null) {
                next = ddGrid.getParBid().charAt(1);
                switch (next) {
                    case 'C': {
                        column = 5;
                        break;
                    }
                    case 'D': {
                        column = 4;
                        break;
                    }
                    case 'H': {
                        column = 3;
                        break;
                    }
                    case 'S': {
                        column = 2;
                        break;
                    }
                    case 'N': {
                        column = 1;
                        break;
                    }
                }
            }
            // The par bid's last character picks the seat row. For example "4HE" gives column 3
            // and row 3, so that cell turns red.
            int row = 0;
            if (ddGrid.getParBid() != null) {
                next = ddGrid.getParBid().charAt(ddGrid.getParBid().length() - 1);
                switch (next) {
                    case 'N': {
                        row = 1;
                        break;
                    }
                    case 'S': {
                        row = 2;
                        break;
                    }
                    case 'E': {
                        row = 3;
                        break;
                    }
                    case 'W': {
                        row = 4;
                        break;
                    }

                }
            }
            // A cell is painted only when both the strain and the seat were recognised.
            if (column != 0 && row != 0) {
                View vv = getCellAtPos(tl, row, column);
                vv.setBackgroundColor(Color.RED);
            }

            TextView tvBid = (TextView) v.findViewById(R.id.tv_help_text);
            tvBid.setText(ddGrid.getFormattetParBid());

            splitDistributionCards(v);
        } else {
            dialog_caption = "No results";
        }

        setCancelable(true);

        // Only a positive button is set on this builder; pressing it calls cancelHelpRequest on
        // the GameActivity.
        DialogInterface.OnClickListener dlgClickListener = (di, i) ->
        {
            if (i == Dialog.BUTTON_POSITIVE)
                ((GameActivity) getActivity()).cancelHelpRequest();
            else {
                ((GameActivity) getActivity()).onPastBoardClick();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(v)
                // Set Dialog Icon
                .setIcon(R.drawable.ic_launcher_dark)
                // Set Dialog Title
                .setTitle(dialog_caption)
                .setCancelable(true)
                // Set Ok Button
                .setPositiveButton(android.R.string.ok, dlgClickListener);

        ((GameActivity) getActivity()).getConnection().GetService().GetTableSelection();

        final AlertDialog dialog = builder.create();
        return utils.customizeDialogDivider(dialog);
    }

    /**
     * Relies on DistributionHelper returning a map keyed "N", "E", "S" and "W"; each of the
     * sixteen suit cells gets that seat's cards for one suit.
     */
    private void splitDistributionCards(ScrollView v) {
        System.out.println("Distribution: " + distribution);

        Map<String, Player> players = DistributionHelper.splitDistributionCards(distribution);
        //Initiate views
        TextView tvNS = (TextView) v.findViewById(R.id.tv_n_s);
        TextView tvNH = (TextView) v.findViewById(R.id.tv_n_h);
        TextView tvND = (TextView) v.findViewById(R.id.tv_n_d);
        TextView tvNC = (TextView) v.findViewById(R.id.tv_n_c);
        TextView tvES = (TextView) v.findViewById(R.id.tv_e_s);
        TextView tvEH = (TextView) v.findViewById(R.id.tv_e_h);
        TextView tvED = (TextView) v.findViewById(R.id.tv_e_d);
        TextView tvEC = (TextView) v.findViewById(R.id.tv_e_c);
        TextView tvSS = (TextView) v.findViewById(R.id.tv_s_s);
        TextView tvSH = (TextView) v.findViewById(R.id.tv_s_h);
        TextView tvSD = (TextView) v.findViewById(R.id.tv_s_d);
        TextView tvSC = (TextView) v.findViewById(R.id.tv_s_c);
        TextView tvWS = (TextView) v.findViewById(R.id.tv_w_s);
        TextView tvWH = (TextView) v.findViewById(R.id.tv_w_h);
        TextView tvWD = (TextView) v.findViewById(R.id.tv_w_d);
        TextView tvWC = (TextView) v.findViewById(R.id.tv_w_c);
        TextView tvIsDealer = (TextView) v.findViewById(R.id.tv_dlr_vlnr);
        TextView tvcurDealNorth = (TextView) v.findViewById(R.id.tv_dlr_crnt_n);
        TextView tvcurDealEast = (TextView) v.findViewById(R.id.tv_dlr_crnt_e);
        TextView tvcurDealSouth = (TextView) v.findViewById(R.id.tv_dlr_crnt_s);
        TextView tvcurDealWest = (TextView) v.findViewById(R.id.tv_dlr_crnt_w);
        //Set text
        tvNS.setText(getCardsString(players.get("N"), 'S'));
        tvNH.setText(getCardsString(players.get("N"), 'H'));
        tvND.setText(getCardsString(players.get("N"), 'D'));
        tvNC.setText(getCardsString(players.get("N"), 'C'));
        tvES.setText(getCardsString(players.get("E"), 'S'));
        tvEH.setText(getCardsString(players.get("E"), 'H'));
        tvED.setText(getCardsString(players.get("E"), 'D'));
        tvEC.setText(getCardsString(players.get("E"), 'C'));
        tvSS.setText(getCardsString(players.get("S"), 'S'));
        tvSH.setText(getCardsString(players.get("S"), 'H'));
        tvSD.setText(getCardsString(players.get("S"), 'D'));
        tvSC.setText(getCardsString(players.get("S"), 'C'));
        tvWS.setText(getCardsString(players.get("W"), 'S'));
        tvWH.setText(getCardsString(players.get("W"), 'H'));
        tvWD.setText(getCardsString(players.get("W"), 'D'));
        tvWC.setText(getCardsString(players.get("W"), 'C'));
        // Shows dealer and vulnerability joined by a slash, for example dealer "E" gives "E/"
        // followed by the vulnerability string.
        tvIsDealer.setText(dealer + "/" + vuln);
        // Only the seat matching the dealer gets its letter; the other three keep the text they
        // had in the layout.
        if (dealer.equals("N")) {
            tvcurDealNorth.setText("N");
        }
        if (dealer.equals("W")) {
            tvcurDealWest.setText("W");
        }
        if (dealer.equals("E")) {
            tvcurDealEast.setText("E");
        }
        if (dealer.equals("S")) {
            tvcurDealSouth.setText("S");
        }

    }

    /**
     * Concatenates the chosen suit's cards with no separator, for example ["A","K","10"] gives
     * "AK10". Any other suit character gives "". The player must not be null, since its getter is
     * called directly.
     */
    private String getCardsString(Player player, char cardType) {
        List<String> cards = new ArrayList<>();
        switch (cardType) {
            case 'C':
                cards.addAll(player.getC());
                break;
            case 'D':
                cards.addAll(player.getD());
                break;
            case 'H':
                cards.addAll(player.getH());
                break;
            case 'S':
                cards.addAll(player.getS());
                break;
        }
        final StringBuilder sb = new StringBuilder();
        for (String card : cards) {
            sb.append(card);
        }
        return sb.toString();
    }


    /**
     * Layouts are inflated with no parent, so the caller decides where each view is attached.
     */
    private ScrollView inflateDialogLayout() {
        return (ScrollView) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_hand_record, null, false);
    }

    private TableRow inflateRow() {
        return (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_hand_record_row, null, false);
    }

    private TableRow inflateHCPRow() {
        return (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_hand_record_hcp_row, null, false);
    }

    private TableRow inflateDistRow() {
        return (TableRow) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_hand_record_dist_row, null, false);
    }

}
