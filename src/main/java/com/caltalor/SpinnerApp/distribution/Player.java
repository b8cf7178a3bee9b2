/*
 * Holds one hand as four lists of single-character rank strings, one list per suit, plus an
 * optional name. The getters return the field lists themselves, which is how
 * DistributionHelper.addCard adds cards to a hand. containsCard looks a rank up in the list for
 * its suit.
 */
package com.caltalor.SpinnerApp.distribution;

import java.util.ArrayList;
import java.util.List;

public class Player {

    String name;

    List<String> S = new ArrayList<>();
    List<String> H = new ArrayList<>();
    List<String> D = new ArrayList<>();
    List<String> C = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getS() {
        return S;
    }

    public List<String> getH() {
        return H;
    }

    public List<String> getD() {
        return D;
    }

    public List<String> getC() {
        return C;
    }

    /**
     * The card must be exactly two characters, rank first and suit second. For example, "KH"
     * checks the hearts list for "K". Any other length or an unknown suit letter gives false.
     */
    public boolean containsCard(String card) {
        if(card.length() != 2) {
            return false;
        }
        String suit = card.substring(1);
        String cardValue = card.substring(0,1);

        switch (suit){
            case "S":
                return S.contains(cardValue);
            case "H":
                return H.contains(cardValue);
            case "D":
                return D.contains(cardValue);
            case "C":
                return C.contains(cardValue);
        }
        return false;
    }

    /**
     * Does the same lookup with suit and rank passed separately. The rank must equal the stored
     * single-character string exactly.
     */
    public boolean containsCard(String suit, String cardValue) {
        switch (suit){
            case "S":
                return S.contains(cardValue);
            case "H":
                return H.contains(cardValue);
            case "D":
                return D.contains(cardValue);
            case "C":
                return C.contains(cardValue);
        }
        return false;
    }

}
