/*
 * Turns a deal string into four Player hands keyed by seat letter, and reads seat and lead
 * information from a Game's current board state. splitDistributionCards walks the string two
 * characters at a time and passes each pair to addCard, which files the rank character into that
 * Player's list for the suit character. getLeader(Game) feeds the result of getDeclarer, the first
 * character of the contract, into the seat-rotation overload. An empty contract therefore gives an
 * empty leader.
 */
package com.caltalor.SpinnerApp.distribution;

import com.caltalor.SpinnerApp.entities.Game;

import java.util.HashMap;
import java.util.Map;

public class DistributionHelper {

    /**
     * Seats are chosen by character offset, not by card count. Offsets 0-25 go to N, 26-51 to E
     * and 52-77 to S, and every offset from 78 on goes to W, so a string longer than 104
     * characters overfills W. An odd length makes the last charAt(i+1) throw
     * StringIndexOutOfBoundsException. For "AS", N ends up with "A" in its spades list and the
     * other hands stay empty.
     */
    public static Map<String, Player> splitDistributionCards(final String distribution){
        Map<String, Player> positionPlayerMap = new HashMap<>();
        final String[] positions = {"N", "E", "S", "W"};
        for (String positon: positions){
            positionPlayerMap.put(positon, new Player());
        }

        // 13 cards (26 characters) per hand, in the order N, E, S, W
        for (int i = 0; i < distribution.length(); i=i+2) {
            if(i < 26) {
                addCard(positionPlayerMap.get(positions[0]), distribution.charAt(i), distribution.charAt(i+1));
            } else if(i < 52) {
                addCard(positionPlayerMap.get(positions[1]), distribution.charAt(i), distribution.charAt(i+1));
            } else if (i < 78) {
                addCard(positionPlayerMap.get(positions[2]), distribution.charAt(i), distribution.charAt(i+1));
            } else {
                addCard(positionPlayerMap.get(positions[3]), distribution.charAt(i), distribution.charAt(i+1));
            }
        }

        return positionPlayerMap;
    }

    /**
     * Any suit character other than S, H, D or C matches no case, so that card is silently
     * dropped.
     */
    private static void addCard(Player p0, char s0, char s1) {
        switch(s1){
            case 'S':
                p0.getS().add(String.valueOf(s0));
                break;
            case 'H':
                p0.getH().add(String.valueOf(s0));
                break;
            case 'D':
                p0.getD().add(String.valueOf(s0));
                break;
            case 'C':
                p0.getC().add(String.valueOf(s0));
                break;

        }
    }

    /**
     * Returns the next seat clockwise in N, E, S, W order, with W wrapping to N. Any other value,
     * including "", is returned unchanged.
     */
    public static String getLeader(String declarer) {
        switch (declarer) {
            case "N":
                return "E";
            case "E":
                return "S";
            case "S":
                return "W";
            case "W":
                return "N";
            default:
                return declarer;
        }
    }

    public static String getLeader(Game game) {
        return getLeader(getDeclarer(game));
    }

    public static String getDeclarer(Game game) {
        String contract = game.GetCurrentBoard().GetState().GetContract();
        if (contract.isEmpty()){
            return "";
        } else {
            return contract.substring(0, 1);
        }
    }

    public static String getLeadCard(Game game) {
        return game.GetCurrentBoard().GetState().GetOpeningLead();
    }

}
