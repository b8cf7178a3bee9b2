/*
 * Supplies the pages of the end-of-session pager: one with the session results text and one with
 * the game-over options. Both fragments are built once in the constructor from WizardData and kept
 * in a SparseArray by position. getItem returns those stored instances, and getPageTitle picks a
 * string resource for each position.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerApp;

class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
    private final WizardData data;
    /**
     * getItem returns these prebuilt instances, so the pager receives the same fragment for a
     * position each time it asks.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    ScreenSlidePagerAdapter(FragmentManager fm, WizardData data) {
        super(fm);
        this.data = data;

        data.getPlayer(Side.N);
        data.getPlayer(Side.S);
        data.getPlayer(Side.E);
        data.getPlayer(Side.W);

        // When results are not to be shown, page 0 gets empty text, and getPageTitle also gives it
        // an empty title.
        registeredFragments.put(0, SessionResultsFragment.newInstance(
                                           data.getShouldShowResults() ?
                                           data.getSessionResults() : ""));

        registeredFragments.put(1, GameOverOptionFragment.newInstance(data.getGameOverOption(),
                                                                      data.getGamePlayState()));
    }

    @Override public Fragment getItem(int position) {
        return registeredFragments.get(position);
    }

    @Override public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return data.getShouldShowResults() ?
                            SpinnerApp.get().getString(R.string.title_session_results) : "";
            case 1:
                return SpinnerApp.get().getString(R.string.title_select_game_over_option);
            case 2:
                return SpinnerApp.get().getString(R.string.title_get_access_to_results);
            case 3:
                return SpinnerApp.get().getString(R.string.title_rank_app);
            case 4:
                return SpinnerApp.get().getString(R.string.title_select_game_over_option);
        }

        // Any position not matched above gets the general end-of-session title.
        return SpinnerApp.get().getString(R.string.title_end_of_session);
    }

    /**
     * Only positions 0 and 1 are paged, which are the two fragments stored in the constructor.
     */
    @Override public int getCount() {
        return 2;
    }
}
