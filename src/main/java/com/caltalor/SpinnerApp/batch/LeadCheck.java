/*
 * Checks a recorded opening lead against the deal: the seat DistributionHelper.getLeader names
 * must have a hand in the split distribution, and that hand must hold the lead card.
 */
package com.caltalor.SpinnerApp.batch;

import com.caltalor.SpinnerApp.distribution.DistributionHelper;
import com.caltalor.SpinnerApp.distribution.Player;
import com.caltalor.SpinnerApp.entities.Game;

import java.util.Map;

public class LeadCheck {

  public static boolean isSucceded(Game game){

    String declarer;
    Player declarerPlayer;
    String leadCard;
    Map<String, Player> distr = DistributionHelper.splitDistributionCards(game.GetCurrentBoard().getDistr());

    declarer = DistributionHelper.getLeader(game);
    leadCard = DistributionHelper.getLeadCard(game);
    declarerPlayer = distr.get(declarer);

    // A missing leader, a missing hand or a card not held all give false.
    return (declarer != null && !declarer.isEmpty() && (declarerPlayer != null) && declarerPlayer.containsCard(leadCard));

  }
}
