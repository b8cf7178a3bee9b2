/*
 * Groups three dialog fragments for a game screen: a sync-progress dialog that cannot be
 * cancelled, a picker for the two players of a team, and a general indeterminate wait dialog.
 * WaitDialogSync keeps its latest message in a field, so text set before the dialog is built is
 * shown once it is created. TeamPlayersDialog carries all its inputs in the arguments bundle. Both
 * of its buttons report back through Listener, but only when the hosting activity implements it.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltalor.LauncherScope;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.entities.Team;
import com.caltalor.utilities.utils;

import java.util.ArrayList;

public class GameDialogs
{

	public static class WaitDialogSync extends DialogFragment
	{

		/**
		 * Stays null until onCreateDialog runs, so setProgress can only update the field msg
		 * before then.
		 */
		private TextView tvMessage;
		/**
		 * Holds the last formatted message as HTML source; onCreateDialog renders it through
		 * Html.fromHtml.
		 */
		private String msg = "Starting";

		public static WaitDialogSync newInstance()
		{
			WaitDialogSync fragment = new WaitDialogSync();
			Bundle args = new Bundle();
			fragment.setArguments(args);
			return fragment;
		}


		/**
		 * Builds the message inside a block passed to LauncherScope.launchOnMain; for example
		 * prefix "", synced 3, total 10, tableID 7 gives "<b>Synchronising board 7</b> (3/10)".
		 * The prefix is added unescaped, so any markup in it is rendered as HTML.
		 */
		public void setProgress(String prefix, int synced, int total, int tableID) {
			LauncherScope.INSTANCE.launchOnMain(() -> {
				msg = prefix + "<b>Synchronising board " + tableID + "</b> (" + synced + "/" + total + ")";

				if (tvMessage != null)
					tvMessage.setText(Html.fromHtml(msg));
			});
		}

		private View inflateDialogLayout()
		{
			return LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sync_boards, null, false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			View v = inflateDialogLayout();

			tvMessage = (TextView) v.findViewById(R.id.tv_sync_text);
			// Shows whatever message the most recent earlier setProgress stored, or "Starting" if
			// none.
			tvMessage.setText(Html.fromHtml(msg));

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setView(v)
					.setCancelable(false)
					.setIcon(R.drawable.ic_launcher_dark)
					.setTitle("Synchronisation")
					.setCancelable(false)
					.create();
			// The dialog actually shown is the one returned by utils.customizeDialogDivider.
			return utils.customizeDialogDivider(dialog);
		}
	}

	public static class TeamPlayersDialog extends DialogFragment
	{

		/**
		 * Copies the team data into the bundle rather than keeping the Team. PlayerNames and
		 * PlayerNumbers are used as parallel lists: spinner position i stands for the number at
		 * index i.
		 */
		public static TeamPlayersDialog newInstance(Team newTeam, boolean NS, String ID, int tournamentType)
		{
			TeamPlayersDialog frag = new TeamPlayersDialog();
			Bundle args = new Bundle();
			args.putStringArrayList("PlayerNames", newTeam.GetPlayerNames());
			args.putIntegerArrayList("PlayerNumbers", newTeam.GetMemberNumbers());
			args.putString("TeamName", newTeam.GetTeamTitle());
			args.putInt("TeamNumber", newTeam.GetTeamNumber());
			args.putInt("PlayerNumNE", newTeam.GetPlayerNumNE());
			args.putInt("PlayerNumSW", newTeam.GetPlayerNumSW());
			args.putBoolean("NS", NS);
			args.putString("ID", ID);
			args.putInt("tournamentType", tournamentType);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{

			ArrayList<String> playerNames = getArguments().getStringArrayList("PlayerNames");
			ArrayList<Integer> playerNumbers = getArguments().getIntegerArrayList("PlayerNumbers");
			String teamTitle = getArguments().getString("TeamName", "");
			final int PLAYER_NUM_NE = getArguments().getInt("PlayerNumNE", 0);
			final int PLAYER_NUM_SW = getArguments().getInt("PlayerNumSW", 0);
			final int TEAM_NUM = getArguments().getInt("TeamNumber", 0);
			// These defaults apply only when a key is absent; newInstance always supplies every
			// key.
			final boolean NS = getArguments().getBoolean("NS", true);
			final String ID = getArguments().getString("ID", "");
			final int tournamentType = getArguments().getInt("tournamentType", 0);

			final LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final Spinner spn_playerNE = new Spinner(getActivity());
			final Spinner spn_playerSW = new Spinner(getActivity());


			// Two separate adapters over the same name list, so each spinner keeps its own
			// selection.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
					(getActivity(), android.R.layout.simple_spinner_dropdown_item, playerNames);
			spn_playerNE.setAdapter(spinnerArrayAdapter);

			ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>
					(getActivity(), android.R.layout.simple_spinner_dropdown_item, playerNames);
			spn_playerSW.setAdapter(spinnerArrayAdapter2);

			// If a starting number is not in the list (for example the default 0), indexOf returns
			// -1 and the spinner keeps its default first position.
			int selectedPositionNE = playerNumbers.indexOf(PLAYER_NUM_NE);
			int selectedPositionSW = playerNumbers.indexOf(PLAYER_NUM_SW);

			if (selectedPositionNE != -1)
				spn_playerNE.setSelection(selectedPositionNE);

			if (selectedPositionSW != -1)
				spn_playerSW.setSelection(selectedPositionSW);

			// One listener serves both spinners and enables OK only when they point at different
			// positions. For example, if both are at position 2, OK is disabled, so the same
			// player cannot fill both seats.
			AdapterView.OnItemSelectedListener l = new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
				{
					AlertDialog dialog = (AlertDialog) getDialog();

					// In case view has been detached
					if (dialog == null)
					{
						return;
					}

					Button okBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);

					// In case button has been detached
					if (okBtn == null)
					{
						return;
					}

					okBtn.setEnabled(spn_playerNE.getSelectedItemPosition() != spn_playerSW.getSelectedItemPosition());
				}


				@Override
				public void onNothingSelected(AdapterView<?> adapterView)
				{

				}
			};

			spn_playerNE.setOnItemSelectedListener(l);
			spn_playerSW.setOnItemSelectedListener(l);
			// The same LayoutParams object, margins included, is shared by both labels and both
			// spinners.
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lParams.setMargins(5, 5, 5, 10);
			spn_playerNE.setLayoutParams(lParams);
			spn_playerSW.setLayoutParams(lParams);

			TextView tvNorth = new TextView(getActivity());
			// NS picks the seat labels: the first spinner sits under North or East, the second
			// under South or West.
			tvNorth.setText(NS ? "North" : "East");
			tvNorth.setTextSize(25);
			tvNorth.setGravity(Gravity.CENTER);
			tvNorth.setLayoutParams(lParams);

			TextView tvSouth = new TextView(getActivity());
			tvSouth.setText(NS ? "South" : "West");
			tvSouth.setTextSize(25);
			tvSouth.setGravity(Gravity.CENTER);
			tvSouth.setLayoutParams(lParams);

			linearLayout.addView(tvNorth);
			linearLayout.addView(spn_playerNE);

			linearLayout.addView(tvSouth);
			linearLayout.addView(spn_playerSW);

			String text;
			// Tournament type 1 gets a generic title; every other type shows the team title.
			if (tournamentType == 1)
			{
				text = "Select players";
			}
			else
			{
				text = teamTitle;
			}

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setView(linearLayout)
					// Set Dialog Icon
					.setIcon(R.drawable.ic_launcher_dark)
					// Set Dialog Title
					.setTitle(text)
					.setCancelable(true)
					// Set Ok Button
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							// Maps the selected positions back to player numbers through the
							// parallel list; a position of -1 becomes number 0.
							int newPosNE = spn_playerNE.getSelectedItemPosition();
							int newPosSW = spn_playerSW.getSelectedItemPosition();

							int newNumberNE = newPosNE == -1 ? 0 : playerNumbers.get(newPosNE);
							int newNumberSW = newPosSW == -1 ? 0 : playerNumbers.get(newPosSW);

							// Compares against the numbers passed to newInstance. For example,
							// starting with NE 12 and SW 15, swapping them to 15 and 12 gives
							// isChanged true.
							boolean isChanged = PLAYER_NUM_NE != newNumberNE || PLAYER_NUM_SW != newNumberSW;

							Activity a = TeamPlayersDialog.this.getActivity();

							// If the activity is not a Listener, OK just closes the dialog with no
							// report.
							if (a instanceof Listener)
								((Listener) a).onTeamPlayersChangeDone(isChanged, TEAM_NUM, newNumberNE, newNumberSW, NS, ID, false);
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Activity a = TeamPlayersDialog.this.getActivity();

							if (a instanceof Listener)
								((Listener) a).onTeamPlayersChangeDone(false, 0, 0, 0, NS, ID, false);
						}
					}).create();

			return utils.customizeDialogDivider(dialog);
		}
	}

	public static class WaitDialog extends DialogFragment
	{

		public static WaitDialog newInstance(String title, String message, boolean cancelable)
		{
			WaitDialog frag = new WaitDialog();
			Bundle args = new Bundle();
			args.putString("Title", title);
			args.putString("Msg", message);
			args.putBoolean("Cancelable", cancelable);

			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Cancelability is set on both the fragment and the ProgressDialog, from the same
			// argument.
			setCancelable(getArguments().getBoolean("Cancelable"));
			ProgressDialog pd = new ProgressDialog(getActivity());

			pd.setTitle(getArguments().getString("Title"));
			String message = getArguments().getString("Msg");

			// The message must be non-null because isEmpty is called on it; an empty message
			// leaves the dialog with only its title and spinner.
			if (!message.isEmpty())
			{
				pd.setMessage(message);
			}

			pd.setIndeterminate(true);
			pd.setCancelable(getArguments().getBoolean("Cancelable"));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			return utils.customizeDialogDivider(pd);
		}
	}

	public interface Listener
	{
		/**
		 * In this file the third argument is the first (NE) spinner's number and the fourth is the
		 * second (SW) spinner's; finalized is false in both calls here.
		 */
		void onTeamPlayersChangeDone(boolean isChanged, int TeamNumber, int PlayerNumberNS, int PlayerNumberEW, boolean NS, String id, boolean finalized);
	}


}
