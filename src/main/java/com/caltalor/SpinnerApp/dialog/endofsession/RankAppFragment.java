/*
 * Collects star ratings for the app from the four seated players and sends each one to the Spinner
 * service. Player info for the N, S, E and W seats comes in through the fragment arguments and is
 * shown on a PlayerStatePane. Ticking a seat opens SelectStarDialog, and the chosen count is
 * stored in playerMap under that seat's number. When Next is clicked, startRankApp runs for every
 * seat. Each ticked player is ranked with the email on record, or after a UserInfoInputDialog
 * prompt. rankApp then posts a RankData through the bound service connection.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerServer;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.entities.PlayerType;
import com.caltalor.SpinnerApp.server.RankData;
import com.caltalor.custom_views.PlayerStatePane;
import com.caltalor.custom_views.StarView;
import com.caltalor.utilities.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class RankAppFragment extends Fragment
    implements StarView.StarChangeListener, NextClickListener,
                PlayerStatePane.CheckedChangeListener
{
    /**
     * Argument keys, one per seat; newInstance and onCreateView must use the same keys.
     */
    private static final String NSTATE = "nstate";
    private static final String SSTATE = "sstate";
    private static final String ESTATE = "estate";
    private static final String WSTATE = "wstate";

    /**
     * Star count per seat, keyed by Side number 0 to 3, which is also the index PlayerStatePane
     * reports. Being static, it is shared by every instance of this fragment. All four keys are
     * seeded with 0, so get() never returns null for a seat and unboxing it into rankApp's int
     * parameter cannot throw.
     */
    private static Map<Integer, Integer> playerMap = new HashMap<>();
    static {
        playerMap.put(0, 0);
        playerMap.put(1, 0);
        playerMap.put(2, 0);
        playerMap.put(3, 0);
    }

    private WizardPlayerInfo nPlayer;
    private WizardPlayerInfo sPlayer;
    private WizardPlayerInfo ePlayer;
    private WizardPlayerInfo wPlayer;
    private PlayerStatePane plStatePane;

    private SpinnerServiceConnection spServiceConn = new SpinnerServiceConnection();
    private int selectedPlayer;

    public static RankAppFragment newInstance(WizardPlayerInfo n, WizardPlayerInfo s,
                                              WizardPlayerInfo e, WizardPlayerInfo w)
    {
        Bundle args = new Bundle();

        args.putSerializable(NSTATE, n);
        args.putSerializable(SSTATE, s);
        args.putSerializable(ESTATE, e);
        args.putSerializable(WSTATE, w);

        RankAppFragment fragment = new RankAppFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding here and unbinding in onDestroy ties the service connection to the fragment's
        // lifetime.
        spServiceConn.BindService(getContext());
    }

    @Override public void onDestroy() {
        spServiceConn.UnbindService(getContext());
        super.onDestroy();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_rank_app, container, false);

        plStatePane = (PlayerStatePane)v.findViewById(R.id.pl_state_pane);

        Bundle args = getArguments();
        nPlayer = (WizardPlayerInfo)args.getSerializable(NSTATE);
        sPlayer = (WizardPlayerInfo)args.getSerializable(SSTATE);
        ePlayer = (WizardPlayerInfo)args.getSerializable(ESTATE);
        wPlayer = (WizardPlayerInfo)args.getSerializable(WSTATE);

        // The pane's four slots are filled in N, S, E, W order from each player's type number.
        plStatePane.setPlayerStates(nPlayer.getPlayerType().num(), sPlayer.getPlayerType().num(),
                                    ePlayer.getPlayerType().num(), wPlayer.getPlayerType().num());

        plStatePane.setNorthSubtitle(nPlayer.getName());
        plStatePane.setSouthSubtitle(sPlayer.getName());
        plStatePane.setEastSubtitle(ePlayer.getName());
        plStatePane.setWestSubtitle(wPlayer.getName());

        plStatePane.setOnCheckedChangeListener(this);

        return v;
    }

    private void startRankApp(final WizardPlayerInfo selectedPlayerInfo) {
        // Seats the user left unticked are skipped, so only ticked players are ranked.
        if (!plStatePane.isChecked(selectedPlayerInfo.getSide().getNum())) {
            return;
        }

        // Players with an email on record are ranked at once; for anyone else the email and name
        // are asked for first, and the star count is read only when the dialog's OK fires.
        if (selectedPlayerInfo.getPlayerType() == PlayerType.REAL_EMAIL) {
            rankApp(selectedPlayerInfo.getEmail(), selectedPlayerInfo.getName(),
                playerMap.get(selectedPlayerInfo.getSide().getNum()));
        } else {
            UserInfoInputDialog.show(getContext(), selectedPlayerInfo.getSide(),
            new UserInfoInputDialog.Callback() {
                @Override
                public void ok(String email, String name) {
                    rankApp(email, name, playerMap.get(selectedPlayerInfo.getSide().getNum()));
                }
            });
        }
    }

    private void rankApp(String email, String name, int stars) {
        // If the service is not connected at call time, the request is dropped after a short toast
        // instead of being queued.
        if (!spServiceConn.IsServiceConnected()) {
            String msg = getString(R.string.msg_server_isnt_contected);
            ToastHelper.showShort(getActivity(), msg);
            return;
        }

        RankData rankData = new RankData(email, name, stars);
        // Both outcomes only show a toast; the result bytes are not read.
        spServiceConn.GetService().rankApp(rankData, new SpinnerServer.CommandCallback() {
            @Override
            public void Succeeded(byte[] result, int commandID) {
                ToastHelper.showShort(getActivity(), "Ranked");
            }

            @Override
            public boolean Failed(String commandID, String errMsg) {
                ToastHelper.showShort(getActivity(), errMsg);
                return false;
            }
        });
    }

    @Override public void changed(int starCount) {
        playerMap.put(selectedPlayer, starCount);
    }

    /**
     * Runs the seats in fixed N, S, E, W order, so each ticked player without an email opens its
     * own input dialog.
     */
    @Override public void onNextClicked() {
        startRankApp(nPlayer);
        startRankApp(sPlayer);
        startRankApp(ePlayer);
        startRankApp(wPlayer);
    }

    /**
     * Ticking a seat asks for a star count, and unticking resets it to 0. On cancel, the count
     * goes back to 0 and the box is unticked again so that the pane and playerMap agree.
     */
    @Override public void changed(final int index, final boolean isChecked) {
        if (!isChecked) {
            playerMap.put(index, 0);
        } else {
            SelectStarDialog dialog = new SelectStarDialog();
            dialog.show(getActivity(), new SelectStarDialog.Callback() {
                @Override
                public void selected(int count) {
                    playerMap.put(index, count);
                }

                @Override
                public void canceled() {
                    playerMap.put(index, 0);
                    plStatePane.setChecked(index, false);
                }
            });
        }
    }
}
