/*
 * Lists the registration methods, pairing each with a unique integer code and an Android string
 * resource for its label, and maps codes back to entries through from. UNDEFINED uses code -1 and
 * is also the fallback for codes that match no entry.
 */
package com.caltalor.playerregistration

import com.caltalor.SpinnerApp.R

enum class RegistrationType(
    private val number: Int,
    private val strRes: Int
) {
    NEW_USER(0, R.string.reg_newuser),
    LOGIN(1, R.string.reg_emailpassword),
    DBF(2, R.string.reg_dbf),
    NBF(3, R.string.reg_nbf),
    ACBL(4, R.string.reg_acbl),
    SBF(5, R.string.reg_sbf),
    IBF(6, R.string.reg_ibf),
    EBU(7, R.string.reg_ebu),
    BPM(8, R.string.reg_bpm),
    TBF(9, R.string.reg_tbf),
    SBU(10, R.string.reg_sbu),
    PBF(11, R.string.reg_pbf),
    SPLITTER_NO_REG_METHOD(12, R.string.reg_splitter),
    SEARCH(13, R.string.reg_search),
    REG_IN_CURRENT_FEDERATION(
        14,
        R.string.reg_in_current_club
    ),
    SELECT_FROM_OTHER_FEDERATION(
        15,
        R.string.select_another_federation
    ),
    SELECT_FEDERATION(16, R.string.select_federation),
    SPLITTER_OTHER_METHOD(17, R.string.caption_other_methods),
    HBF(18, R.string.reg_hbf),
    /**
     * UNDEFINED uses the same label resource as SPLITTER_NO_REG_METHOD but its own code, -1.
     */
    UNDEFINED(-1, R.string.reg_splitter);

    fun number(): Int {
        return number
    }

    fun stringResource() = strRes

    companion object {
        /** Safely creates an enum using the associated id value */
        @JvmStatic
        fun from(value: Int): RegistrationType {
            // Scans the entries in declaration order; codes are unique, so at most one entry
            // matches, and an unknown code such as 19 returns UNDEFINED instead of throwing.
            for (s in values()) {
                if (value == s.number()) {
                    return s
                }
            }
            return UNDEFINED
        }
    }
}
