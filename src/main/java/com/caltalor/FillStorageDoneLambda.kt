/*
 * Completion callback for the core-only fill; forwards status to onUpdateDone, ignoring progress.
 */
package com.caltalor

class FillStorageDoneLambda(val outer: FillStorageSuspendLambda) : (DealerTargetController.packetstatus, Int) -> Unit {
    override fun invoke(status: DealerTargetController.packetstatus, progress: Int) {
        outer.controller.onUpdateDone(status)
    }
}
