/*
 * Lets the players who were ticked on the pane sign up for news by opening MailChimpActivity with
 * their email and name. The four seat players arrive through the fragment arguments and label the
 * pane the same way the ranking page does. One button click walks the seats and launches one
 * activity for each qualifying player.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.entities.PlayerType;
import com.caltalor.custom_views.PlayerStatePane;
import com.caltalor.mailchimp.MailChimpActivity;

public class RegistrationForNewsFragment extends Fragment implements View.OnClickListener {
    private static final String NSTATE = "nstate";
    private static final String SSTATE = "sstate";
    private static final String ESTATE = "estate";
    private static final String WSTATE = "wstate";

    private WizardPlayerInfo nPlayer;
    private WizardPlayerInfo sPlayer;
    private WizardPlayerInfo ePlayer;
    private WizardPlayerInfo wPlayer;
    private PlayerStatePane playerPane;

    public static RegistrationForNewsFragment newInstance(WizardPlayerInfo n, WizardPlayerInfo s,
                                                          WizardPlayerInfo e, WizardPlayerInfo w)
    {
        Bundle args = new Bundle();

        args.putSerializable(NSTATE, n);
        args.putSerializable(SSTATE, s);
        args.putSerializable(ESTATE, e);
        args.putSerializable(WSTATE, w);

        RegistrationForNewsFragment fragment = new RegistrationForNewsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_reg_for_news, container, false);
        // The register button is this fragment's only click source, so onClick does not check
        // which view was clicked.
        v.findViewById(R.id.bt_register_for_news).setOnClickListener(this);

        Bundle args = getArguments();
        nPlayer = (WizardPlayerInfo)args.getSerializable(NSTATE);
        sPlayer = (WizardPlayerInfo)args.getSerializable(SSTATE);
        ePlayer = (WizardPlayerInfo)args.getSerializable(ESTATE);
        wPlayer = (WizardPlayerInfo)args.getSerializable(WSTATE);

        playerPane = (PlayerStatePane)v.findViewById(R.id.pl_state_pane);
        playerPane.setPlayerStates(nPlayer.getPlayerType().num(), sPlayer.getPlayerType().num(),
                                   ePlayer.getPlayerType().num(), wPlayer.getPlayerType().num());

        playerPane.setNorthSubtitle(nPlayer.getName());
        playerPane.setSouthSubtitle(sPlayer.getName());
        playerPane.setEastSubtitle(ePlayer.getName());
        playerPane.setWestSubtitle(wPlayer.getName());
        return v;
    }

    /**
     * Seats are processed in N, S, E, W order, and each qualifying player starts a separate
     * activity, so one click can open up to four.
     */
    @Override public void onClick(View view) {
        startRegistering(nPlayer);
        startRegistering(sPlayer);
        startRegistering(ePlayer);
        startRegistering(wPlayer);
    }

    private void startRegistering(WizardPlayerInfo playerInfo) {
        // The pane index is the seat's Side number, so it matches the order used in
        // setPlayerStates.
        if (!playerPane.isChecked(playerInfo.getSide().getNum())) {
            return;
        }

        // Only players who already have an email are registered; others are passed over without a
        // prompt.
        if (playerInfo.getPlayerType() != PlayerType.REAL_EMAIL) {
            return;
        }

        startRegistering(playerInfo.getEmail(), playerInfo.getName());
    }

    /**
     * The "email" and "name" extras are what this launch hands to MailChimpActivity.
     */
    private void startRegistering(String email, String name) {
        Intent intent = new Intent(getActivity(), MailChimpActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("name", name);
        startActivity(intent);
    }
}
