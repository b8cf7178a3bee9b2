/*
 * Final callback of the core pass after a main pass; forwards its status to onUpdateDone and
 * ignores progress.
 */
package com.caltalor

class FillStorageProgressLambda(val outer: FillStorageCoreLambda) : (DealerTargetController.packetstatus, Int) -> Unit {
    override fun invoke(finalStatus: DealerTargetController.packetstatus, progress: Int) {
        outer.outer.outer.controller.onUpdateDone(finalStatus)
    }
}
