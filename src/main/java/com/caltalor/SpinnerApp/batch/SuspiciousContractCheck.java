/*
 * Returns a warning message for an entered board result that looks implausible, judged by the
 * double-dummy grid and the dealt hands; an empty string means no check fired. A passed-out board
 * is checked only for a seat with 14 or more HCP. Otherwise the tricks taken are compared with the
 * double-dummy figure for the declarer and denomination. In a suit contract, each holder of the
 * trump ace must be credited with at least one double-dummy trick, and each holder of ace and king
 * with at least two.
 */
package com.caltalor.SpinnerApp.batch;

import com.caltalor.SpinnerApp.distribution.DistributionHelper;
import com.caltalor.SpinnerApp.distribution.Player;
import com.caltalor.SpinnerApp.entities.DDGrid;
import com.caltalor.SpinnerApp.entities.Game;

import java.util.Map;

import org.json.JSONException;

public class SuspiciousContractCheck {


    /**
     * Any exception other than a JSONException in the trick comparison ends the checks and yields
     * an empty string.
     */
    public static String isSucceded(Game game){
        try {
            String declarer = DistributionHelper.getDeclarer(game);
            String contract = game.GetCurrentBoard().GetState().GetContract();
            int NTricks = game.GetCurrentBoard().GetState().GetNumberOfTricks();
            game.GetCurrentBoard().GetState().GetBiddingStr();
            Map<String, Player> distr = DistributionHelper.splitDistributionCards(game.GetCurrentBoard().getDistr());
            DDGrid dd = game.GetCurrentBoard().getDdGrid();

            // A contract ending in "00" is a pass. North returns at once, while South, East and
            // West overwrite one another, so the last of them with 14 or more HCP is reported.
            if (contract.endsWith("00")) { //PASS
                String str = new String();
                if (Integer.parseInt(dd.getNorth_HCP()) >= 14) {
                    return "North has " + dd.getNorth_HCP() + " HCP. Is pass correct?";
                }
                if (Integer.parseInt(dd.getSouth_HCP()) >= 14) {
                    str = "South has " + dd.getSouth_HCP() + " HCP. Is pass correct?";
                }
                if (Integer.parseInt(dd.getEast_HCP()) >= 14) {
                    str = "East has " + dd.getEast_HCP() + " HCP. Is pass correct?";
                }
                if (Integer.parseInt(dd.getWest_HCP()) >= 14) {
                    str = "West has " + dd.getWest_HCP() + " HCP. Is pass correct?";
                }
                return str;
            }

            String denom = contract.substring(2);
            // Seat letters and denomination codes become the names used in the grid's JSON keys,
            // such as "South_Hearts".
            String dec_str = declarer.equals("E") ? "East" : "";
            dec_str = declarer.equals("W") ? "West" : dec_str;
            dec_str = declarer.equals("N") ? "North" : dec_str;
            dec_str = declarer.equals("S") ? "South" : dec_str;
            String denom_str = denom.equals("H") ? "Hearts" : "";
            denom_str = denom.equals("S") ? "Spades" : denom_str;
            denom_str = denom.equals("D") ? "Diamonds" : denom_str;
            denom_str = denom.equals("C") ? "Clubs" : denom_str;
            denom_str = denom.equals("NT") ? "Notrump" : denom_str;

            try{
                int tricks = Integer.valueOf(dd.ToJSON().getString(dec_str + "_" + denom_str));
                // The result must lie within five tricks of double dummy: with 10 expected, 5
                // taken passes but 4 is flagged.
                if(tricks+5 < NTricks) return ("Are you sure the result is correct?");
                if(tricks-5 > NTricks) return ("Are you sure the result is correct?");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            if(!denom.equals("NT")) {

                for (String str_tmp : new String[]{"N","E","S","W"}) {

                    // A seat holding the trump ace should make at least one trick when declaring
                    // that suit, according to the grid.
                    if (distr.get(str_tmp).containsCard(denom, "A")) {
                        String str_tmp2 = str_tmp.equals("E") ? "East" : "";
                        str_tmp2 = str_tmp.equals("W") ? "West" : str_tmp2;
                        str_tmp2 = str_tmp.equals("N") ? "North" : str_tmp2;
                        str_tmp2 = str_tmp.equals("S") ? "South" : str_tmp2;
                        int tricks = Integer.valueOf(dd.ToJSON().getString(str_tmp2 + "_" + denom_str));
                        if (tricks < 1) return ("Are you sure the result is correct?");
                    }
                    if (distr.get(str_tmp).containsCard(denom, "A") && distr.get(str_tmp).containsCard(denom, "K")) {
                        String str_tmp2 = str_tmp.equals("E") ? "East" : "";
                        str_tmp2 = str_tmp.equals("W") ? "West" : str_tmp2;
                        str_tmp2 = str_tmp.equals("N") ? "North" : str_tmp2;
                        str_tmp2 = str_tmp.equals("S") ? "South" : str_tmp2;
                        int tricks = Integer.valueOf(dd.ToJSON().getString(str_tmp2 + "_" + denom_str));
                        if (tricks < 2) return ("Are you sure the result is correct?");
                    }
                }
            }

        }
        catch(Exception e){

        }

        return(new String());

    }

}
