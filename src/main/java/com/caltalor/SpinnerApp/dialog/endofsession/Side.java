/*
 * Names the four table seats and gives each a number from 0 to 3 that is used as a seat index. It
 * also converts a seat to and from its one-letter name.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

public enum Side {
    N(0), S(1), E(2), W(3);

    private int num;

    Side(int num) {
        this.num = num;
    }

    /**
     * A letter other than N, S, E or W maps to N; a null argument throws NullPointerException from
     * the String switch.
     */
    public static Side from(String s) {
        switch (s) {
            case "N": return N;
            case "S": return S;
            case "E": return E;
            case "W": return W;
        }

        return N;
    }

    public int getNum() {
        return num;
    }

    /**
     * Reverses from: W has num 3 and prints as "W", which is how the seat appears in dialog titles
     * such as "Enter data for W player".
     */
    @Override public String toString() {
        switch (num) {
            case 0: return "N";
            case 1: return "S";
            case 2: return "E";
            case 3: return "W";
        }

        return "N";
    }
}
