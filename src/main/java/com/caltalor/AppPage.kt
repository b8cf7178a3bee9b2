package com.caltalor

/**
 * Contains all the screens that are defined throughout the app
 */
enum class AppPage(public val value: Int) {
    /**
     * The main page
     */
    Main(0),

    /**
     * The main game screen, where you play
     */
    Game(1),

    /**
     * The screen where you pick a tournament
     */
    SelectTournament(2),

    /**
     * Values run 0 to 7 in declaration order, so each value currently equals the entry's ordinal.
     */
    FastEasy(3),

    /**
     * The dealer connection screen
     */
    DealerConnection(4),

    /**
     * The settings page
     */
    Settings(5),

    /**
     * The help page
     */
    Help(6),

    /**
     * The web page
     */
    Web(7)
}
