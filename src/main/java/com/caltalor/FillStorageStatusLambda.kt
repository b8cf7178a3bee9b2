/*
 * Handles completion of the main-image pass and chooses whether the update ends or continues with
 * the core image.
 */
package com.caltalor

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FillStorageStatusLambda(val outer: FillStorageSuspendLambda) : (DealerTargetController.packetstatus, Int) -> Unit {
    override fun invoke(status: DealerTargetController.packetstatus, mainProgress: Int) {
        // Any non-OK status ends the update here, and the core image is never written.
        if (status != DealerTargetController.packetstatus.OK) {
            outer.controller.onUpdateDone(status)
        } else if (outer.coreImage != null) {
            // Main image written; continue with the core image from the reached progress
            GlobalScope.launch { FillStorageCoreLambda(this@FillStorageStatusLambda, mainProgress).run() }
        } else {
            // With no core image, the main pass's OK status finishes the update.
            outer.controller.onUpdateDone(status)
        }
    }
}
