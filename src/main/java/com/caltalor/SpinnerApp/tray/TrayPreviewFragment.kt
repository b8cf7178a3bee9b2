/*
 * Shows the current round's boards as a four-column grid of buttons. Picking a board hands it to
 * the game controller and switches the screen to a connecting state with a busy indicator. The
 * controller comes in through newInstance, which stores it in a companion field shared by every
 * instance, so newInstance must run before the view is created. onCreateView inflates the layout
 * and onViewCreated fills it.
 */
package com.caltalor.SpinnerApp.tray

import android.app.Fragment
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.caltalor.SpinnerApp.GameController
import com.caltalor.SpinnerApp.R
import com.caltalor.logging.Logger

class TrayPreviewFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tray_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        
        val gridLayout: GridLayout = view.findViewById(R.id.tray_boards)
        val gridInfoTextView: TextView = view.findViewById(R.id.tray_info)
        val gridNoteTextView: TextView = view.findViewById(R.id.tray_note)
        val trayBusy: ProgressBar = view.findViewById(R.id.tray_busy)

        gridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
        gridLayout.visibility = VISIBLE

        // An empty result sets no header or note text and adds no buttons, leaving an empty grid.
        val boardsProgress = mGameController.loadBoardsInCurrentRound()

        if (boardsProgress.isNotEmpty())
        {
            gridInfoTextView.text = "Round ${boardsProgress.first().board.GetRound()}\n\nBoards"
            gridInfoTextView.visibility = VISIBLE
            gridInfoTextView.textSize = 18f

            gridNoteTextView.setPadding(0, 30, 0, 0)
            gridNoteTextView.text = "Click on wanted a board above to start"
            gridNoteTextView.visibility = VISIBLE
            gridNoteTextView.textSize = 18f
        }

        // Hidden once the boards are loaded; a board click shows it again while connecting.
        trayBusy.visibility = GONE

        var index = 0
        var boardIndex = 0
        var row = 0
        var col = 0

        gridLayout.columnCount = 4
        // Rows are sized to fit every board: 9 boards give 9 / 4 + 1 = 3 rows, and exactly 8 also
        // give 3, so the last row stays empty.
        gridLayout.rowCount = (boardsProgress.size / gridLayout.columnCount) + 1

        // col wraps to 0 and row advances after four buttons, so the fifth board (position 4)
        // lands at row 1, column 0.
        boardsProgress.forEachIndexed { _, boardsProgressItem ->
            if(gridLayout.columnCount == col)
            {
                row++
                col = 0
            }

            val button = Button(view.context)
            // Context.getColor needs API 23 (M), so older devices use the Resources forms instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                button.background = view.context.getDrawable(R.drawable.button)
                button.setTextColor(view.context.getColor(R.color.black))
            } else {
                button.background = view.context.resources.getDrawable(R.drawable.button)
                button.setTextColor(view.context.resources.getColor(R.color.black))
            }
            button.text = boardsProgressItem.board.GetBoardNum().toString()

            // onSetBoard runs first; the grid and header are then hidden, and the note becomes a
            // centered Connecting label beside the busy indicator.
            button.setOnClickListener{
                Logger.info("Board ${boardsProgressItem.board.GetBoardNum()} is selected")
                mGameController.onSetBoard(boardsProgressItem.board)
                gridLayout.visibility = GONE
                gridInfoTextView.visibility = GONE
                gridNoteTextView.text = "Connecting..."
                gridNoteTextView.visibility = VISIBLE
                gridNoteTextView.textSize = 18f
                gridNoteTextView.gravity = Gravity.CENTER
                trayBusy.visibility = VISIBLE
            }

            val layoutParams = GridLayout.LayoutParams()
            layoutParams.height = GridLayout.LayoutParams.WRAP_CONTENT
            layoutParams.width = GridLayout.LayoutParams.WRAP_CONTENT
            // Only the last button loses the 5-pixel right gap: boardIndex tracks the loop
            // position, so with 6 boards the sixth gets 0.
            layoutParams.rightMargin = if (boardIndex == boardsProgress.size - 1) 0 else 5
            layoutParams.topMargin = 5
            layoutParams.setGravity(Gravity.CENTER)
            layoutParams.columnSpec = GridLayout.spec(col)
            layoutParams.rowSpec = GridLayout.spec(row)


            button.layoutParams = layoutParams
            // index rises from 0 with each button, so views are appended in board order.
            gridLayout.addView(button, index)
            col++
            boardIndex++

            index++
        }
    }

    companion object {
        /**
         * Shared by every instance: a fragment recreated without newInstance uses the controller
         * stored last, or throws if none was ever set.
         */
        lateinit var mGameController: GameController

        fun newInstance(gameController: GameController): TrayPreviewFragment {
            mGameController = gameController
            return TrayPreviewFragment()
        }
    }
}
