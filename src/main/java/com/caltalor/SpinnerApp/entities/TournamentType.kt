/*
 * Maps integer codes 0 to 25 to tournament kinds, and the companion's lookup turns a stored or
 * received code back into its constant.
 */
package com.caltalor.SpinnerApp.entities

enum class TournamentType(val value: Int) {
    PAIR(0),
    TEAM(1),
    RUBBER(2),
    INDIVIDUAL(3),
    SWISS_TEAMS(4),
    PAIR_AGAINST_REF(5),
    REFERENCE_PAIR(6),
    REFERENCE_TEAM(7),
    TEACHER(8),
    SHARED_GAMES(9),
    VIRTUAL_GAMES(10),
    SINGLETABLE(11),
    BRIDGELESSON(12),
    CHARGER(13),
    CHICAGO(14),
    SWISS_PAIRS(15),
    BUTLER_REF(16),
    REFERENCE_BUTLER(17),
    PAR_REF(18),
    TEAM_AGAINST_REF(19),
    AMERICAN_WHIST_TEAMS(20),
    MINI_TEAMS(21),
    SINGLE_REF(22),
    FAST_SETUP(23),
    INDIVIDUAL_REFERENCE(24),
    SS_UNDEFINED(25),
    ;


    companion object {
        /**
         * Built once from values() and keyed by each constant's code; every code is distinct, so
         * no entry overwrites another.
         */
        private val map = TournamentType.values().associateBy(TournamentType::value)
        // Unknown values fall back to PAIR
        fun from(value: Int) = map[value] ?: PAIR
    }
}
