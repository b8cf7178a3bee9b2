/*
 * Shows a wizard page with the table, round and board state and the buttons for ending the
 * session, chosen by the game-over option in the arguments. FastFinish shows only the fast game
 * over button and its instructions. FullCardReading shows only the full card history button with
 * its own text. Any other option keeps both buttons and the layout's default description. Fast
 * game over finishes the activity; full card history turns on history building in the game
 * controller and removes the parent fragment that holds this page.
 */
package com.caltalor.SpinnerApp.dialog.endofsession;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.enums.GameOverOption;

public class GameOverOptionFragment extends Fragment implements View.OnClickListener
{

    private static final String GAME_OVER_OPTION = "game-over-option";
    private static final String GAME_STATE = "game-state";
    private WizardData.GamePlayState state;

    public static GameOverOptionFragment newInstance(GameOverOption gameOverOption,
                                                     WizardData.GamePlayState gamePlayState)
    {
        Bundle args = new Bundle();

        args.putSerializable(GAME_OVER_OPTION, gameOverOption);
        args.putSerializable(GAME_STATE, gamePlayState);

        final GameOverOptionFragment fragment = new GameOverOptionFragment();

        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final @Nullable ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_gameover_options, container, false);
        final GameOverOption gameOver = (GameOverOption) getArguments()
                .getSerializable(GAME_OVER_OPTION);
        // The state is kept in a field because onViewCreated, which runs after onCreateView
        // returns, fills the three state labels from it.
        state = (WizardData.GamePlayState) getArguments().getSerializable(GAME_STATE);
        // The value -1 means no option-specific description, so the layout's own text stays.
        int desc = -1;

        if (gameOver == GameOverOption.FastFinish) {
            desc = R.string.caption_fast_game_over_instructions;
        } else if (gameOver == GameOverOption.FullCardReading) {
            desc = R.string.caption_continue_instructions;
        }

        if (desc != -1) {
            ((TextView)v.findViewById(R.id.tv_description)).setText(desc);
        }

        View bt = v.findViewById(R.id.bt_fast_game_over);
        bt.setOnClickListener(this);
        View bt2 = v.findViewById(R.id.bt_full_card_history);
        bt2.setOnClickListener(this);

        if (gameOver == GameOverOption.FastFinish) {
            bt2.setVisibility(View.GONE);
        } else if (gameOver == GameOverOption.FullCardReading) {
            bt.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        TextView tableText = (TextView) view.findViewById(R.id.tv_table);
        TextView roundText = (TextView) view.findViewById(R.id.tv_round);
        TextView boardText = (TextView) view.findViewById(R.id.tv_board);

        // A null state argument makes these calls throw, so newInstance must receive a non-null
        // GamePlayState.
        tableText.setText(state.getTableState());
        roundText.setText(state.getRoundState());
        boardText.setText(state.getBoardState());
    }

    @Override
    public void onClick(View v)
    {
        final FragmentActivity a = getActivity();
        // Clicks that arrive after the fragment has detached do nothing.
        if (a == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.bt_fast_game_over:
                a.finish();
                break;

            case R.id.bt_full_card_history:
                ((SpinnerApp)getActivity().getApplication())
                        .getSpinnerService().getGameController().setHistoryBuilding(true);
                // History building is switched on before the removal. Removing the parent on the
                // activity's manager takes this child page with it.
                a.getSupportFragmentManager().beginTransaction()
                        .remove(getParentFragment()).commit();
                break;
        }
    }
}
