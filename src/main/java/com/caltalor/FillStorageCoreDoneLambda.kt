/*
 * Completion callback for the core-only pass; reports the status to onUpdateDone and ignores
 * progress.
 */
package com.caltalor

class FillStorageCoreDoneLambda(val outer: FillStorageSuspendLambda) : (DealerTargetController.packetstatus, Int) -> Unit {
    override fun invoke(status: DealerTargetController.packetstatus, progress: Int) {
        outer.controller.onUpdateDone(status)
    }
}
