/*
 * Declares the teaching-mode user interface actions an implementation must provide. These include
 * showing board, game, bid and player comments, override dialogs for the final bid and opening
 * lead, and card-deck instructions. Two Boolean queries let callers choose between confirmation or
 * regular final-result dialogs.
 */
package com.caltalor.teaching

import android.app.Activity
import android.content.Context
import android.view.View
import com.caltalor.SpinnerApp.dialog.endofsession.Side

interface TeachingInteractor {
    fun showBoardEndComments(listener: View.OnClickListener)
    fun showBoardStartComments()
    fun showBoardCommentsSelectDialog(context: Context)
    fun showPlayerComments(context: Context, side: Side)
    fun showGameCommentsSelectDialog(context: Context)
    fun showOverrideBidInDialog(context: Context)
    fun showBidCommentsDialog(activity: Activity)
    fun showInsertCardInstruction(extraMessage: String)
    fun showPressOKWhenPlayedTheBoard()
    fun showOverrideLeadInDialog(context: Context, showLeadValue: Boolean)
    /**
     * Implementations report whether a confirmation dialog applies instead of showing it here.
     */
    fun shouldShowConfirmationDialog(): Boolean
    fun finishTeachingGame()
    fun showEachPlayerComments(c: Context)
    fun useBatch()
    fun showBeforeAfterGameComments(gameFinished: Boolean)
    fun shouldShowRegularFinalResultDialog(): Boolean
    fun showEjectFirstDeck()
}
