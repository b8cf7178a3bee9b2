/*
 * Satisfies TeachingInteractor with methods that do nothing, except that the board-end hook
 * invokes its listener at once and the two queries give fixed answers: no confirmation dialog, and
 * the regular final-result dialog.
 */
package com.caltalor.teaching

import android.app.Activity
import android.content.Context
import android.view.View
import com.caltalor.SpinnerApp.dialog.endofsession.Side

class StubTeachingInteractor : TeachingInteractor {
    override fun showBidCommentsDialog(activity: Activity) {}
    override fun showGameCommentsSelectDialog(context: Context) {}
    override fun showBoardStartComments() {}
    override fun showEachPlayerComments(c: Context) {}
    override fun showBoardEndComments(listener: View.OnClickListener) {
        // The listener receives null as its View, so any listener passed here must not use that
        // argument.
        listener.onClick(null)
    } // Automatically continue

    override fun finishTeachingGame() {}
    override fun showPressOKWhenPlayedTheBoard() {}
    override fun shouldShowConfirmationDialog() = false

    /**
     * Returns true on every call, so callers take the regular final-result path.
     */
    override fun shouldShowRegularFinalResultDialog() = true

    override fun showBeforeAfterGameComments(gameFinished: Boolean) {}

    override fun showBoardCommentsSelectDialog(context: Context) {
    }

    override fun showPlayerComments(context: Context, side: Side) {
    }

    override fun showOverrideBidInDialog(context: Context) {
    }

    override fun showOverrideLeadInDialog(context: Context, showLeadValue: Boolean) {
    }

    override fun showInsertCardInstruction(extraMessage: String) {
    }

    override fun useBatch() {
    }

    override fun showEjectFirstDeck() {

    }
}
