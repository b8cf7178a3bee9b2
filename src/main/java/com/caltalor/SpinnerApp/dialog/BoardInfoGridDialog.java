/*
 * Renders each board's dealing status as a grid. The top row holds board numbers, the first column
 * holds 13 status labels, and there is one cell per label and board. newInstance serializes the
 * board list to JSON with Gson into the fragment arguments, onCreate parses it back and falls back
 * to an empty list on a parse failure, and onCreateView fills the grid through setData. Cells are
 * flattened row by row into one string list with boards+1 columns, where "true" appears as a check
 * mark and "false" or "0" as a blank. BoardInfo keeps each board's flags and derives the insert,
 * eject and received texts from them.
 */
package com.caltalor.SpinnerApp.dialog;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BoardInfoGridDialog extends DialogFragment {
    public final static String BUNDLE_BOARDS = "bundle-boards";
    private GridView gridView;
    private ArrayAdapter<String> adapter;
    protected List<BoardInfo> boards;
    /**
     * Row labels in display order. Label k appears in grid row k+1, so the case numbers in setData
     * are one higher than these indices: "Insert (99)" at index 1 is case 2, and "Start" at index
     * 10 is case 11.
     */
    private static List<String> rowHeader;

    static {
        rowHeader = new ArrayList<String>();
        rowHeader.add("Card handling"); // 0
        rowHeader.add("Insert (99)"); // 1
        rowHeader.add("Dealing"); // 2
        rowHeader.add("Dealt"); // 3
        rowHeader.add("Redealing"); // 4
        rowHeader.add("Redealt"); // 5
        rowHeader.add("Ejected (97)"); // 6
        rowHeader.add("In hands");
        rowHeader.add("");
        rowHeader.add("Play reg.");
        rowHeader.add("Start");
        rowHeader.add("Accepted");
        rowHeader.add("Board rec.");
    }

    public BoardInfoGridDialog() {

    }

    /**
     * The list is stored as a JSON string in the arguments so it survives fragment recreation;
     * Gson writes BoardInfo's private fields by reflection.
     */
    public static BoardInfoGridDialog newInstance(List<BoardInfo> boards) {
        Bundle args = new Bundle();
        Gson gson = new Gson();
        String data = gson.toJson(boards);
        args.putString(BUNDLE_BOARDS, data);

        BoardInfoGridDialog rc = new BoardInfoGridDialog();
        rc.setArguments(args);

        return rc;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle args = getArguments();
        if (args == null)
            return;
        String boardJson = args.getString(BUNDLE_BOARDS, null);
        try {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the generic type List<BoardInfo>, which a
            // plain class literal cannot express, so Gson builds BoardInfo elements.
            Type listOfBoards = new TypeToken<List<BoardInfo>>() {
            }.getType();
            boards = gson.fromJson(boardJson, listOfBoards);
        } catch (Exception e) {
            // Any parse failure leaves an empty list, which gives a grid with only the label
            // column.
            boards = new ArrayList<>();
        }
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setTitle(R.string.dialog_title_board_info);

        return utils.customizeDialogDivider(dialog, 14, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting the icon drawable must wait until the dialog's content exists, after the feature
        // was requested in onCreateView.
        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_launcher_dark);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature must be called before the dialog's content is set, which is why it
        // happens here, before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);
        View view = inflater.inflate(R.layout.dialog_boards_info, container, false);

        gridView = (GridView) view.findViewById(R.id.gv);

        setData(boards);
        return view;
    }

    /**
     * Converts using system display metrics and truncates toward zero: at density 2.0, 50dp gives
     * 100px; at 1.5, 150dp gives 225px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    /**
     * Label i is written to index (i+1)*(n+1), the first cell of grid row i+1; with 3 boards (4
     * columns) the labels land at 4, 8, 12 and so on.
     */
    private void fillHeaderColumn(List<String> data) {
        int idx = boards.size() + 1;

        for (int i = 0; i < rowHeader.size(); ++i) {
            data.set(idx, rowHeader.get(i));
            idx += boards.size() + 1;
        }
    }

    /**
     * Index 0 is the empty corner cell, and board j's number goes to index j+1 of the top row in
     * list order.
     */
    private void fillHeaderRowWithBoardNumbers(List<String> data) {
        int idx = 1;
        data.set(0, "");
        for (int i = 0; i < boards.size(); ++i) {
            BoardInfo boardInfo = boards.get(i);
            data.set(idx, String.valueOf(boardInfo.getBoardNumber()));
            ++idx;
        }
    }

    /**
     * Needs gridView to be set, so it can only be called after onCreateView; it also replaces the
     * stored boards. With 3 boards there are 4 columns and 14 rows, so len is 56.
     */
    public void setData(List<BoardInfo> boardsInfo) {
        boards = boardsInfo;
        int nColumns = boards.size() + 1;
        gridView.setNumColumns(nColumns);
        String val;
        int len = (rowHeader.size() + 1) * (boards.size() + 1);
        List<String> data = new ArrayList<String>(len);
        // Pre-filling with blanks is needed because List.set throws for indices at or beyond the
        // current size.
        for (int i = 0; i < len; ++i)
            data.add("");

        fillHeaderRowWithBoardNumbers(data);
        fillHeaderColumn(data);

        // i is the grid row, and each case maps it to one BoardInfo value; rows 1, 9 and 10 stay
        // blank.
        for (int i = 1; i < rowHeader.size() + 1; ++i) { // 1 is being used to allow for header row
            for (int j = 0; j < boards.size(); ++j) {
                BoardInfo boardInfo = boards.get(j);
                switch (i) {
                    case 1:
                        val = "";
                        break;
                    case 2:
                        val = boardInfo.getInsert();
                        break; // insert
                    case 3:
                        val = String.valueOf(boardInfo.getDealing());
                        break; // Dealing
                    case 4:
                        val = String.valueOf(boardInfo.isDealt());
                        break; // Dealt
                    case 5:
                        val = String.valueOf(boardInfo.getRedealing());
                        break; // Redealing
                    case 6:
                        val = String.valueOf(boardInfo.isRedealt());
                        break; // Redealt
                    case 7:
                        val = boardInfo.getEjected();
                        break; // Ejected
                    case 8:
                        val = String.valueOf(boardInfo.haveCardsTaken());
                        break;
                    case 9:
                        val = "";
                        break;
                    case 10:
                        val = "";
                        break;
                    case 11:
                        val = String.valueOf(boardInfo.isPlaying());
                        break; // Start
                    case 12:
                        val = String.valueOf(boardInfo.isAccepted());
                        break; // Accepted
                    case 13:
                        val = String.valueOf(boardInfo.getBoardRec());
                        break; // Board rec.
                    default:
                        val = "";
                }

                // String.valueOf on a boolean gives "true" or "false", so boolean rows become a
                // check mark or blank, and integer counters of 0 are also blanked.
                if (val != null && val.equals("true"))
                    val = "\u2713"; //"✓";
                else if (val != null && val.equals("false") || (val != null && val.equals("0")))
                    val = "";
                // Cell index is row*(n+1)+j+1: with 3 boards, board 0 in the Insert row (i=2) goes
                // to 2*4+0+1 = 9.
                data.set((i * (boards.size() + 1) + j + 1), val);
            }
        }

        adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_boards_info_item, R.id.tv_value, data);
        gridView.setAdapter(adapter);

        // Each board column gets 50dp and the label column 150dp; with 3 boards at density 2.0 the
        // grid is 3*100+300 = 600px wide.
        int width = dpToPx(50);
        int addWidth = dpToPx(150);

        int gridWidth = boards.size() * width + addWidth;

        // The layout params type has to match the grid's parent view in the inflated layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        gridView.setLayoutParams(params);
    }

    /**
     * Mutable status record for one board; its field names are also the JSON keys Gson writes in
     * newInstance and reads in onCreate.
     */
    public static class BoardInfo {
        private int boardNumber;
        private boolean accepted;

        private boolean dealt;

        private boolean playing;
        private int dealing;
        private int redealing;
        private boolean redealt;
        private boolean cardsHaveEjected;
        private boolean cardsHaveTaken;

        private boolean alignedEject;

        private int dealerState;
        private int dealerError;

        private boolean receivedOnTablet;
        private boolean submittedToDealer;


        public BoardInfo(int boardNumber) {
            this.boardNumber = boardNumber;
        }

        /**
         * Builds the "Board rec." cell: received only gives "+/", submitted only gives "+", both
         * give "+/+", and neither gives an empty string.
         */
        public String getBoardRec() {
            String boardRec = "";
            if (isReceivedOnTablet())
                boardRec = "+/";
            if (isSubmittedToDealer())
                boardRec += "+";
            return boardRec;
        }

        public void setDealerError(int error) {
            dealerError = error;
        }

        public void setDealerState(int state) {
            dealerState = state;
        }

        public void setAlignEject(boolean value) {
            alignedEject = value;
        }

        public boolean isEjectAligned() {
            return alignedEject;
        }

        public int getDealing() {
            return dealing;
        }

        public void setDealing(int dealing) {
            this.dealing = dealing;
        }

        public boolean isDealt() {
            return dealt;
        }

        public void setDealt(boolean dealt) {
            this.dealt = dealt;
        }

        public int getRedealing() {
            return redealing;
        }

        public void setRedealing(int redealing) {
            this.redealing = redealing;
        }

        public boolean isRedealt() {
            return redealt;
        }

        public void setRedealt(boolean redealt) {
            this.redealt = redealt;
        }

        boolean isPlaying() {
            return playing;
        }

        public void setPlaying(boolean playing) {
            this.playing = playing;
        }

        boolean isAccepted() {
            return accepted;
        }

        public void setAccepted(boolean accepted) {
            this.accepted = accepted;
        }

        public boolean isReceivedOnTablet() {
            return receivedOnTablet;
        }

        public void setReceivedOnTablet(boolean received) {
            receivedOnTablet = received;
        }

        public boolean isSubmittedToDealer() {
            return submittedToDealer;
        }

        public void setSubmittedToDealer(boolean submitted) {
            submittedToDealer = submitted;
        }

        int getBoardNumber() {
            return boardNumber;
        }

        public void setBoardNumber(int boardNumber) {
            this.boardNumber = boardNumber;
        }

        /**
         * True only when the stored dealer state equals 515; getEjected shows this as "97".
         */
        public boolean isRemoveCards() {
            return dealerState == 515;
        }

        /**
         * True for dealer state 514, or for state 1032 together with error 99.
         */
        private boolean isWaitingForCards() {
            return dealerState == 514 || (dealerState == 1032 && dealerError == 99);
        }

        /**
         * Shows "99" only while the dealer waits for cards and none of the dealt, redealt, playing
         * or accepted flags is set; any one of those flags blanks the cell.
         */
        String getInsert() {
            if (!isDealt() && !isRedealt() && !isPlaying() && !isAccepted() && isWaitingForCards())
                return "99";
            else
                return "";
        }

        String getEjected() {
            if (isRemoveCards())
                return "97";
            else
                return "";
        }

        public void cardsHaveEjected(boolean haveEjected) {
            cardsHaveEjected = haveEjected;
        }

        public void cardsHaveTaken(boolean haveEjected) {
            cardsHaveTaken = haveEjected;
        }

        public boolean haveCardsEjected() {
            return cardsHaveEjected;
        }

        public boolean haveCardsTaken() {
            return cardsHaveTaken;
        }
    }
}
