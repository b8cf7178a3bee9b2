/*
 * Shows the four players' types and names on a PlayerStatePane, together with a button that opens
 * a registration web page. The north, south, east and west player infos are passed as serializable
 * arguments. onCreateView reads them back and keeps them in fields for the click handler. A click
 * checks each seat in turn and opens the browser for every seat that is checked on the pane and
 * whose player type is REAL_EMAIL.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.entities.PlayerType;
import com.caltalor.custom_views.PlayerStatePane;

public class DetailedResultsFragment extends Fragment implements View.OnClickListener
{
    private static final String NSTATE = "nstate";
    private static final String SSTATE = "sstate";
    private static final String ESTATE = "estate";
    private static final String WSTATE = "wstate";

    private WizardPlayerInfo nPlayer;
    private WizardPlayerInfo sPlayer;
    private WizardPlayerInfo ePlayer;
    private WizardPlayerInfo wPlayer;

    private PlayerStatePane plStatePane;

    /**
     * All four players must be non-null, because onCreateView reads the type and name of each one.
     */
    public static DetailedResultsFragment newInstance(WizardPlayerInfo nPlayer,
                                                      WizardPlayerInfo sPlayer,
                                                      WizardPlayerInfo ePlayer,
                                                      WizardPlayerInfo wPlayer)
    {
        Bundle args = new Bundle();
        args.putSerializable(NSTATE, nPlayer);
        args.putSerializable(SSTATE, sPlayer);
        args.putSerializable(ESTATE, ePlayer);
        args.putSerializable(WSTATE, wPlayer);

        DetailedResultsFragment f = new DetailedResultsFragment();
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_detailed_results, container, false);

        Button br = (Button) v.findViewById(R.id.bt_register);
        // Html.fromHtml renders the span as the main caption and the small text as a reduced
        // second line after the break.
        br.setText(Html.fromHtml("<span>Click to register for access to detailed" +
                " results</span><br/><small>(register to receive a mail with login details to " +
                "the Scorehub server and to receive usage instructions)</small>"));

        br.setOnClickListener(this);

        plStatePane = (PlayerStatePane) v.findViewById(R.id.pl_state_pane);

        Bundle args = getArguments();
        nPlayer = (WizardPlayerInfo)args.getSerializable(NSTATE);
        sPlayer = (WizardPlayerInfo)args.getSerializable(SSTATE);
        ePlayer = (WizardPlayerInfo)args.getSerializable(ESTATE);
        wPlayer = (WizardPlayerInfo)args.getSerializable(WSTATE);

        // Seats are passed in north, south, east, west order, the same order used for the
        // subtitles below.
        plStatePane.setPlayerStates(nPlayer.getPlayerType().num(), sPlayer.getPlayerType().num(),
                ePlayer.getPlayerType().num(), wPlayer.getPlayerType().num());

        plStatePane.setNorthSubtitle(nPlayer.getName());
        plStatePane.setSouthSubtitle(sPlayer.getName());
        plStatePane.setEastSubtitle(ePlayer.getName());
        plStatePane.setWestSubtitle(wPlayer.getName());

        return v;
    }

    @Override
    public void onClick(View v)
    {
        // Each seat is handled separately, so two checked REAL_EMAIL seats open the same page
        // twice.
        startRegistering(nPlayer);
        startRegistering(sPlayer);
        startRegistering(ePlayer);
        startRegistering(wPlayer);
    }

    private void startRegistering(WizardPlayerInfo playerInfo) {
        // The pane is queried by the seat's side number. An unchecked seat is skipped whatever its
        // player type.
        if (!plStatePane.isChecked(playerInfo.getSide().getNum())) {
            return;
        }
        if (playerInfo.getPlayerType() == PlayerType.REAL_EMAIL) {
            openBrowser();
        }
    }

    private void openBrowser() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://registration.example/player-reg/"));
        // startActivity throws ActivityNotFoundException if no installed app can handle the view
        // intent.
        startActivity(i);
    }
}
