/*
 * Turns a board's final contract and trick count into a duplicate bridge score seen from
 * North-South. getResult parses the contract string and the vulnerability. sbCalculateResult then
 * chooses between the undertrick methods and the made-contract tables for each denomination, and
 * getResult flips the sign for an East-West declarer. The public wasError flag is reset by each
 * getResult call and set only when that call caught an exception, so read it after the call and
 * before the next one.
 */
package com.caltalor.SpinnerApp.batch;

import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.logging.Logger;

public class ScoreMeasurer {

	public boolean wasError = false;
	enum Suit {
    eSPADES,
    eHEARTS,
    eDIAMONDS,
    eCLUBS,
    eNT,
    eINVALIDSUIT
  }

	/**
	 * Returns a positive score when declarer takes at least 6+level tricks and a negative penalty
	 * otherwise; a level of 0 scores 0 before any table is consulted.
	 */
	private int sbCalculateResult(int tricks, int level, Suit s, int doubling, boolean vul){
    //Callculate the bridging standard binary score
		if(level == 0) return 0;
		int result = 0;
		// Book is six tricks, so a 3-level contract needs 9; with 7 tricks it is two down, and
		// goingDown's positive penalty is negated here.
		if(tricks < 6+level) result = 0 - goingDown(tricks, level,doubling,vul);
		else if( s == Suit.eNT) result = NotrumpResult(tricks,level,doubling,vul);
		else if(s == Suit.eHEARTS || s == Suit.eSPADES) result =  MajorResult(tricks,level,doubling,vul);
		else result = MinorResult(tricks,level,doubling,vul);
		
		return result;
	}
	
	/**
	 * Gives the undertrick penalty as a positive number and hands vulnerable cases to
	 * goingDownVul; doubling 0, 1 and 2 mean undoubled, doubled and redoubled.
	 */
	private int goingDown(int tricks, int level, int doubling, boolean vul) {
		if(vul) return goingDownVul(tricks, level, doubling);
		int negTricks = (6+level) - tricks;
		if(doubling == 0) return negTricks*50;
		if(doubling == 1) {
			// Not vulnerable and doubled, the penalty is 100, 300 and 500 for one to three down,
			// then 300 more for each trick, so four down is 800.
			if (negTricks < 4) return 100+(negTricks-1)*200;
			return 800 + (negTricks-4)*300;
		}
		// Any doubling other than 0 or 1 uses the redoubled scale, which is twice the doubled one:
		// two down is 200+400 = 600.
		if(negTricks < 4) return 200+(negTricks-1)*400;
		return 1600 + (negTricks-4)*600;
	}

	/**
	 * Reads the contract as declarer seat, level digit, denomination letter and optional X
	 * characters; for example "S4HX" is South in four hearts doubled.
	 */
	public int getResult(Board board) {
    // This function will return a standard binary score for the contract. The sign of the score depends on who is declarer
		wasError = false;
		try {
      Board.BoardState state = board.GetState();

      String contract = state.GetContract();
      // A contract shorter than three characters cannot hold seat, level and denomination, so -1
      // is returned and wasError stays false.
      if (contract == null || contract.isEmpty() || contract.length() < 3) return -1;
      // A non-digit level throws NumberFormatException, which the catch below turns into -1 with
      // wasError set.
      int level = Integer.parseInt(String.valueOf(contract.charAt(1)));
      Suit s = Suit.eINVALIDSUIT;
      // Only the first letter of the denomination is read, so "NT" and "N" both map to eNT.
      char tempSuit = contract.charAt(2);
      switch (tempSuit) {
        case 'S':
          s = Suit.eSPADES;
          break;
        case 'C':
          s = Suit.eCLUBS;
          break;
        case 'D':
          s = Suit.eDIAMONDS;
          break;
        case 'H':
          s = Suit.eHEARTS;
          break;
        case 'N':
          s = Suit.eNT;
          break;
        default:
          s = Suit.eINVALIDSUIT;
          break;
      }
      int doubled = 0;
      if(contract.length()>3) {
        if (contract.charAt(3) == 'X') doubled = 1;
      }
      // An X in the fifth position means redoubled, so "S4HXX" gives doubling 2.
      if (contract.length() > 4) {
        if (contract.charAt(4) == 'X') doubled = 2;
      }
      // Only the named side is vulnerable: "EW" and "NS" must match exactly, "ALL" is compared
      // ignoring case, and null or any other value leaves declarer not vulnerable.
      String vulnerable = board.getVuln();
      char declarer = contract.charAt(0);
      boolean vul = false;
      if (vulnerable != null) {
        if (vulnerable.equals("EW") && (declarer == 'E' || declarer == 'W')) vul = true;
        if (vulnerable.equals("NS") && (declarer == 'N' || declarer == 'S')) vul = true;
        if (vulnerable.equalsIgnoreCase("ALL")) vul = true;
      }
      int result = sbCalculateResult(state.GetNumberOfTricks(),level, s,doubled,vul);
      // Scores are kept from North-South's side, so an East-West result is negated: East making
      // exactly 4S not vulnerable returns -420.
      if (declarer == 'E' || declarer == 'W') result = 0-result;
      return result;
    } catch(Throwable e){
		  wasError = true;
		  Logger.crit("Compute result error:"+e.getMessage());
		  return -1;
    }
	}

	/**
	 * Scores a made heart or spade contract; overTricks counts the tricks beyond 6+level.
	 */
	private int MajorResult(int tricks, int level, int doubling, boolean vul) {
		int result = 0;
		int overTricks = tricks - (6+level);
		
		if(doubling==0) {
			// A partscore is 50 plus 30 for each trick bid and made: 2H with 9 tricks is 50+60+30
			// = 140.
			if(level < 4) result = 50+30*level + (30*overTricks);
			    else if(level == 4) {
					// Game bases are a trick score of 120 plus a game bonus of 300 or 500, giving
					// 420 or 620.
					if(vul) result=620+ (30*overTricks);
					else result=420 + (30*overTricks);
			} else if(level == 5) {
				if(vul) result = 650 + (30*overTricks);
				else result = 450 + (30*overTricks);
			} else if(level == 6) {
				// A small slam adds 300 or 500 to the game figure: 6S not vulnerable with 12
				// tricks is 680+300 = 980.
				if(vul) result = 930 + (30*overTricks) + 500;
				else result = 680 + (30*overTricks) + 300;
			} else {
				if(vul) result = 1210 + 1000; // assuming level is 7
				else result = 760 + 750;
			}
		} else if(doubling==1) {
			// Doubled bases include the 50 for making a doubled contract, and each overtrick is
			// worth 100 or 200; 1H doubled is a 160 partscore either way.
			if(level == 1) {
				if(vul) result = 160 + (200*overTricks);
				else result = 160+(100*overTricks);
			} else if(level==2) {
				if(vul) result = 670+(200*overTricks);
				else result = 470+(100*overTricks);
			} else if(level==3) {
				if(vul) result = 730+(200*overTricks);
				else result = 530+(100*overTricks);
			} else if(level==4) {
				if(vul) result = 790+(200*overTricks);
				else result = 590+(100*overTricks);
			} else if(level==5) {
				if(vul) result = 850+(200*overTricks);
				else result = 650+(100*overTricks);
			} else if(level==6) {
				if(vul) result = 1160+(200*overTricks) + 500;
				else result = 910+(100*overTricks) + 300;
			} else {
				if(vul) result = 1470+1000;
				else result = 1020+750;
			}
		} else {
      // Redoubled overtricks are worth 200 or 400; 4S redoubled vulnerable with 11 tricks gives
      // 1080+400 = 1480.
      if (level == 1) {
        if (vul) result = 720 + (400 * overTricks);
        else result = 520 + (200 * overTricks);
      } else if (level == 2) {
        if (vul) result = 840 + (400 * overTricks);
        else result = 640 + (200 * overTricks);
      } else if (level == 3) {
        if (vul) result = 960 + (400 * overTricks);
        else result = 760 + (200 * overTricks);
      } else if (level == 4) {
        if (vul) result = 1080 + (400 * overTricks);
        else result = 880 + (200 * overTricks);
      } else if (level == 5) {
        if (vul) result = 1200 + (400 * overTricks);
        else result = 1000 + (200 * overTricks);
      } else if (level == 6) {
        if (vul) result = 1570 + (400 * overTricks) + 500;
        else result = 1320 + (200 * overTricks) + 300;
      } else if (level == 7) {
        if (vul) result = 1940 + 1000;
        else result = 1490 + 750;
      } else result = 99;
    }
		
		return result;
	}

	/**
	 * Follows the layout of MajorResult with 20 points per trick, so an undoubled game needs level
	 * 5.
	 */
	private int MinorResult(int tricks, int level, int doubling, boolean vul ) {
		int result = 0;
		int overTricks = tricks - (6+level);
		if(doubling==0) {
			// Four of a minor made exactly is still a partscore: 50+80 = 130.
			if(level < 5) result=50+20*level+(20*overTricks);
			else if(level<6) {
				if(vul) result = 600 + (20 * overTricks);
				else result = 400 + (20*overTricks);
			} else if(level==6) {
				if(vul) result = 870+(20*overTricks) + 500;
				else result = 620+(20*overTricks) + 300;
			} else {
				if(vul) result = 1140+1000;
				else result = 690+750;
			}
		} else if(doubling==1) {
			if(level==1) {
				if(vul) result = 140+200*overTricks;
				else result = 140+100*overTricks;
			} else if(level==2) {
				if(vul) result = 180+(200*overTricks);
				else result = 180+(100*overTricks);
			} else if(level==3) {
				// Doubling lifts three of a minor to game, with a trick score of 120, so level 3
				// jumps to 470 or 670.
				if(vul) result = 670+(200*overTricks);
				else result = 470+(100*overTricks);
			} else if(level==4) {
				if(vul) result = 710+(200*overTricks);
				else result = 510+(100*overTricks);
			} else if(level==5) {
				if(vul) result = 750+(200*overTricks);
				else result = 550+(100*overTricks);
			} else if(level==6) {
				if(vul) result = 1040+(200*overTricks) + 500;
				else result = 790+(100*overTricks) + 300;
			} else if(level == 7){
				if(vul) result = 1330+1000;
				else result = 880+750;
			} else result = 99;
		} else { // doubling is two
      if (level == 1) {
        if (vul) result = 230 + (400 * overTricks);
        else result = 230 + (200 * overTricks);
      } else if (level == 2) {
        if (vul) result = 760 + (400 * overTricks);
        else result = 560 + (200 * overTricks);

      } else if (level == 3) {
        if (vul) result = 840 + (400 * overTricks);
        else result = 640 + (200 * overTricks);

      } else if (level == 4) {
        if (vul) result = 920 + (400 * overTricks);
        else result = 720 + (200 * overTricks);

      } else if (level == 5) {
        if (vul) result = 1000 + (400 * overTricks);
        else result = 800 + (200 * overTricks);

      } else if (level == 6) {
        if (vul) result = 1330 + (400 * overTricks) + 500;
        else result = 1080 + (200 * overTricks) + 300;
      } else if (level == 7) {
        if (vul) result = 1660 + 1000;
        else result = 1210 + 750;
      } else result = 99;
    }
		return result;
	}

	/**
	 * Notrump scores 40 for the first trick and 30 for each after, so 1NT is 90, 2NT is 120 and
	 * 3NT is the lowest game.
	 */
	private int NotrumpResult(int tricks, int level, int doubling, boolean vul) {
		int result = 0;
		int overTricks = tricks - (6+level);
		if(doubling==0) {
			if(level==1) result = 90+(30*overTricks);
			else if(level==2) result = 120+(30*overTricks);
			else if(level==3) {
				if(vul) result = 600+(30*overTricks);
				else result = 400+(30*overTricks);
			} else if(level==4) {
				if(vul) result = 630+(30*overTricks);
				else result = 430+(30*overTricks);
			} else if(level==5) {
				if(vul) result= 660+(30*overTricks);
				else result = 460+(30*overTricks);
			} else if (level==6) {
				if(vul) result = 940+(30*overTricks) + 500;
				else result = 690+(30*overTricks) + 300;
			} else {
				if(vul) result = 1220+1000;
				else result = 770+750;
			}
		} else if(doubling==1) {
			// Doubled 1NT counts 80 in tricks and stays a 180 partscore, while doubled 2NT reaches
			// game.
			if(level==1) {
				if(vul) result = 180+(200*overTricks);
				else result = 180+(100*overTricks);
			} else if(level==2) {
				if(vul) result = 690+(200*overTricks);
				else result = 490+(100*overTricks);
			} else if(level==3) {
				if(vul) result = 750+(200*overTricks);
				else result = 550+(100*overTricks);
			} else if(level==4) {
				if(vul) result = 810+(200*overTricks);
				else result = 610+(100*overTricks);
			} else if(level==5) {
				if(vul) result = 870+(200*overTricks);
				else result = 670+(100*overTricks);
			} else if(level==6) {
				if(vul) result = 1180+(200*overTricks) + 500;
				else result = 930+(100*overTricks) + 300;
			} else {
				if(vul) result = 1490+1000;
				else result = 1040+750;
			}
		} else {
      if (level == 1) {
        if (vul) result = 760 + (400 * overTricks);
        else result = 560 + (200 * overTricks);
      } else if (level == 2) {
        if (vul) result = 880 + (400 * overTricks);
        else result = 680 + (200 * overTricks);
      } else if (level == 3) {
        if (vul) result = 1000 + (400 * overTricks);
        else result = 800 + (200 * overTricks);
      } else if (level == 4) {
        if (vul) result = 1120 + (400 * overTricks);
        else result = 920 + (200 * overTricks);
      } else if (level == 5) {
        if (vul) result = 1240 + (400 * overTricks);
        else result = 1040 + (200 * overTricks);
      } else if (level == 6) {
        if (vul) result = 1610 + (400 * overTricks) + 500;
        else result = 1360 + (200 * overTricks) + 300;
      } else {
        if (vul) result = 1980 + 1000;
        else result = 1530 + 750;
      }
    }
		return result;
	}

	// This function measures the score when the contract is going down and is vulnerable
	private int goingDownVul(int tricks, int level, int doubling) {
	  // Vulnerable undertricks cost 100 each undoubled; doubled they cost 200 and then 300 each,
	  // so two down doubled is 500.
	  int negTricks = (6+level)-tricks;
	  if(doubling == 0) return negTricks * 100;
	  if(doubling == 1) return 200 + (negTricks - 1) * 300;
	  // The redoubled scale is twice the doubled one: three down is 400+1200 = 1600.
	  return 400 + (negTricks-1)*600; // Doubling == 2
  }
}
