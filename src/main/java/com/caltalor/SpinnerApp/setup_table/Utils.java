package com.caltalor.SpinnerApp.setup_table;

import android.text.TextUtils;

import java.util.List;

public class Utils {

    private Utils() {
    }

    /**
     * Position of the tournament with this id. The caller uses the result as a list position, so
     * an id that is not in the list (or null) gives 0, the first tournament.
     */
    public static int indexOf(String tournamentId, List<SimpleTournamentInfo> tournaments) {
        for (int i = 0; i < tournaments.size(); i++) {
            if (TextUtils.equals(tournaments.get(i).getId(), tournamentId))
                return i;
        }
        return 0;
    }
}
