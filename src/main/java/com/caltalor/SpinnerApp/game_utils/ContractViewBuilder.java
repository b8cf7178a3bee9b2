/*
 * Turns a contract string into a row of views. The first view is text holding the first character,
 * plus a suffix for no-trump or an unknown strain. Next comes a small suit image for clubs,
 * diamonds, hearts or spades. Last is text with the double marker and the final character. Empty
 * or null input shows "-", and "PASS" is shown as it is.
 */
package com.caltalor.SpinnerApp.game_utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;

public class ContractViewBuilder {

    /**
     * Build view for contract
     *
     * @param c         Context
     * @param contract  Contract string: level, strain, double markers, declarer
     * @param color     Color
     * @return          Linear layout with imageview and textviews
     */
    public static LinearLayout build(Context c, String contract, int color) {
        int image = 0;

        char tensOfTricks = ' ';
        String unitOfTricks ;
        String declarationCard = "";
        String note = "";
        LinearLayout container = new LinearLayout(c);
        container.setGravity(Gravity.CENTER_VERTICAL);

        TextView textView = new TextView(c);
        textView.setTextColor(color);

        // TextUtils.isEmpty is true for null as well as for an empty string, so both show a single
        // dash.
        if (TextUtils.isEmpty(contract)) {
            textView.setText("-");
            container.addView(textView);
            return container;
        }
        if (contract.equals("PASS")) {
            textView.setText("PASS");
            container.addView(textView);
            return container;
        }

        tensOfTricks = contract.substring(0,1).charAt(0);
        char strain = contract.charAt(1);
        unitOfTricks = "";
        declarationCard = "";
        try {
            // The markers sit between the strain and the last character; for "4HXS" they are "X".
            // A two-character contract makes substring(2, 1) throw, which leaves the markers
            // empty.
            declarationCard = contract.substring(2, contract.length()-1);
        } catch (Exception e) {
            declarationCard = "";
        }
        // "R" (redouble) or two markers give XX, a single marker gives X
        if (declarationCard.contains("R") || declarationCard.length() > 1) {
            note = "XX";
        } else if (declarationCard.length() == 1) {
            note = "X";
        } else {
            note = "";
        }

        // Suit strains set an image and leave the suffix empty. 'N' gives the text suffix "NT" and
        // no image. Any other character shows "?".
        switch (strain) {
            case 'C':
                image = R.drawable.bn_club_white;
                break;
            case 'D':
                image = R.drawable.bn_diamond;
                break;
            case 'H':
                image = R.drawable.bn_heart;
                break;
            case 'S':
                image = R.drawable.bn_spade_white;
                break;
            case 'N':
                unitOfTricks = "NT";
                break;
            default:
                unitOfTricks = "?";
        }
        container.setOrientation(LinearLayout.HORIZONTAL);
        TextView strengthTricksTextView = new TextView(c);
        strengthTricksTextView.setTextColor(color);
        // For "3NN" this shows "3NT"; for "4HXS" it shows "4", and the heart image follows.
        strengthTricksTextView.setText(tensOfTricks + unitOfTricks);
        container.addView(strengthTricksTextView);

        ImageView unitOfTricksImageView = new ImageView(c);
        if (image != 0) {


            unitOfTricksImageView.setImageResource(image);

            // The size is a fixed 20 by 20 in pixels, because LayoutParams takes raw pixel values.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
            unitOfTricksImageView.setLayoutParams(layoutParams);
            container.addView(unitOfTricksImageView);
        }

        TextView noteTextView = new TextView(c);
        noteTextView.setTextColor(color);
        // The last character always follows the marker: "X S" for "4HXS", or " N" with a leading
        // space when there is no marker.
        noteTextView.setText(note + " " + contract.charAt(contract.length()-1));
        container.addView(noteTextView);
        return container;
    }
}
