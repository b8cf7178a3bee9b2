/*
 * Encodes playing cards as the numbers 1 to 52 and fills a packed 52-slot board struct from a
 * string of two-character cards. CardNum adds a rank value (ace 1 down to two 13) to a suit base
 * equal to the suit index times 13. Str2Deal splits its input into pairs, converts each with
 * CardNum, checks it with IsValidCard and stores the cards in order. The nested classes hold byte
 * codes for suit, vulnerability and dealer, and DealerName and VulnName turn those codes into
 * text.
 */
package com.caltalor.SpinnerApp.game_utils;

import com.caltalor.StructPackedLittleEndian;
import com.caltalor.logging.Logger;

import javolution.io.Struct;

public class CardUtils {
    /**
     * Ranks run from ACE 1 to TWO 13, so within a suit a lower number means a higher card.
     */
    public static final byte ACE = 1;
    public static final byte KING = 2;
    public static final byte QUEEN = 3;
    public static final byte JACK = 4;
    public static final byte TEN = 5;
    public static final byte NINE = 6;
    public static final byte EIGHT = 7;
    public static final byte SEVEN = 8;
    public static final byte SIX = 9;
    public static final byte FIVE = 10;
    public static final byte FOUR = 11;
    public static final byte THREE = 12;
    public static final byte TWO = 13;
    /**
     * Each base is the matching t_suit index times 13: spades 0, hearts 13, diamonds 26 and clubs
     * 39.
     */
    public static final byte SPADE_BASE = 0;
    public static final byte HEART_BASE = 13;
    public static final byte DIAMOND_BASE = 26;
    public static final byte CLUBS_BASE = 39;

    public static class t_suit
    {
        public static final byte SPADES         = 0;
        public static final byte HEARTS         = 1;
        public static final byte DIAMONDS       = 2;
        public static final byte CLUBS          = 3;
    }

    public static class t_vulnerability
    {
        public static final byte VULN_NONE     = 0;
        public static final byte VULN_NS       = 1;
        public static final byte VULN_EW       = 2;
        public static final byte VULN_ALL      = 3;
        public static final byte VULN_UNDEF    = 4;
    }

    public static class t_dealer
    {
        public static final byte DEALER_N      = 0;
        public static final byte DEALER_E      = 1;
        public static final byte DEALER_S      = 2;
        public static final byte DEALER_W      = 3;
        public static final byte DEALER_UNDEF  = 4;
        public static final byte DEALER_NONE   = 5;
    }


    public static class t_board extends StructPackedLittleEndian
    {
        /**
         * One unsigned byte per slot, filled by Str2Deal in the order the cards appear in the
         * string.
         */
        public final Struct.Unsigned8      Cards[]     = array(new Unsigned8[52]);
    }

    /**
     * Get card number from card string
     *
     * @param card String in form "AS" (ace of spades). "TH" (ten of hearts)
     * @return card number 1-52 (rank value plus suit base), or 0 for undefined
     */
    public static byte CardNum(String card)
    {
        // Minimum length of "AS"
        if (card.length() < 2)
        {
            return 0;
        }

        // card must not be null. For example, "AS" gives 1 + 0 = 1, "TH" gives 5 + 13 = 18 and
        // "2C" gives 13 + 39 = 52. Characters after the second are ignored and letters must be
        // upper case, so "as" returns 0.
        byte base = 0;

        switch (card.charAt(0))
        {
            case 'A':
                base += ACE;
                break;
            case 'K':
                base += KING;
                break;
            case 'Q':
                base += QUEEN;
                break;
            case 'J':
                base += JACK;
                break;
            case 'T':
                base += TEN;
                break;
            case '9':
                base += NINE;
                break;
            case '8':
                base += EIGHT;
                break;
            case '7':
                base += SEVEN;
                break;
            case '6':
                base += SIX;
                break;
            case '5':
                base += FIVE;
                break;
            case '4':
                base += FOUR;
                break;
            case '3':
                base += THREE;
                break;
            case '2':
                base += TWO;
                break;
            default:
                // An unknown rank character ends the method with 0, which IsValidCard rejects.
                return 0;
        }

        switch (card.charAt(1))
        {
            case 'C':
                base += CLUBS_BASE;
                break;
            case 'D':
                base += DIAMOND_BASE;
                break;
            case 'H':
                base += HEART_BASE;
                break;
            case 'S':
                base += SPADE_BASE;
                break;
            default:
                return 0;
        }

        return base;
    }

    /**
     * Unpack from String from library to struct
     *
     * Only supports 52 cards and no dealer/vuln
     *
     * @param board target board
     * @param str   52 two-character card strings
     * @return true on success
     */
    public static boolean Str2Deal(t_board board, String str)
    {
        // The input must be exactly 104 characters, two per card, with no separators.
        if (str.length() != (52 * 2))
        {
            Logger.warn("Wrong size " + str.length());
            return false;
        }

        int index = 0;

        // index always equals i / 2, so pair 0 goes to Cards[0] and pair 51 to Cards[51].
        for (int i = 0; i < 52 * 2; i += 2)
        {
            String card = str.substring(i, i + 2);
            byte cardNum = CardNum(card);
            if (!IsValidCard(cardNum))
            {
                Logger.warn("Illigal card in string: [" + card + "] num: " + cardNum + " index: " + index);
                // Slots written before a bad card keep their new values. Duplicate cards are not
                // checked.
                return false;
            }

            board.Cards[index++].set((short) cardNum);
        }

        return true;
    }

    /**
     * Is Card valid
     */
    public static boolean IsValidCard(byte card)
    {
        // Accepts 1 to 52, the range CardNum gives for a valid string; 0 marks a card that could
        // not be parsed.
        return ((card <= 52) && (card > 0));
    }

    /**
     * This is an instance method, so callers need a CardUtils object. DEALER_NONE (5) and any
     * other unlisted code fall through to the default and give "BUG".
     */
    public String DealerName(byte dealer)
    {
        String name = "";

        switch (dealer)
        {
            case t_dealer.DEALER_N:
                name = "DEALER_N";
                break;
            case t_dealer.DEALER_E:
                name = "DEALER_E";
                break;
            case t_dealer.DEALER_S:
                name = "DEALER_S";
                break;
            case t_dealer.DEALER_W:
                name = "DEALER_W";
                break;
            case t_dealer.DEALER_UNDEF:
                name = "DEALER_UNDEF";
                break;
            default:
                name = "BUG";
                break;
        }

        return name;
    }

    /**
     * Any code outside 0 to 4 gives "BUG".
     */
    public String VulnName(byte vuln)
    {
        String name = "";

        switch (vuln)
        {
            case t_vulnerability.VULN_NONE:
                name = "NONE";
                break;
            case t_vulnerability.VULN_NS:
                name = "NS";
                break;
            case t_vulnerability.VULN_EW:
                name = "EW";
                break;
            case t_vulnerability.VULN_ALL:
                name = "ALL";
                break;
            case t_vulnerability.VULN_UNDEF:
                name = "UNDEF";
                break;
            default:
                name = "BUG";
                break;
        }

        return name;
    }

}
