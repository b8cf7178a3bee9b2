package com.caltalor.SpinnerApp.setup_table;

/**
 * Different supported combinations.
 */
public enum TabletConfig
{
    /**
     * Numbers are the "gameMode" values that SimpleTournamentInfo matches against getNum.
     */
    SINGLE(0),
    MASTER_SLAVE(1),
    FOUR_TABLETS(2),
    ONE_TABLET_NO_DEALER(3),
    NO_DEALER(4),
    UNDEF(-1);

    private int num;
    TabletConfig(int num)
    {
        this.num = num;
    }

    TabletConfig(TabletConfig tabletConfig)
    {
        // Takes the number that toInt gives for the other constant.
        num = toInt(tabletConfig);
    }

    /**
     * Getter for the numeric value
     * @return number
     */
    public int getNum() { return num; }

    /**
     * Equality check
     * @param otherConfig other configuration
     * @return true if equal, otherwise false
     */
    public boolean equals(TabletConfig otherConfig)
    {
        return num == toInt(otherConfig);
    }

    /**
     * Convert enum to int
     * @param tabletConfig enum
     * @return integer value
     */
    public static int toInt(TabletConfig tabletConfig)
    {
        int num;
        switch(tabletConfig)
        {
            // default shares the UNDEF branch, so any constant not listed yields -1; a null
            // argument throws NullPointerException.
            default:
            case UNDEF:
                num = -1;
                break;
            case SINGLE:
                num = 0;
                break;
            case MASTER_SLAVE:
                num = 1;
                break;
            case FOUR_TABLETS:
                num = 2;
                break;
            case ONE_TABLET_NO_DEALER:
                num = 3;
                break;
            case NO_DEALER:
                num = 4;
                break;
        }

        return num;
    }
}
