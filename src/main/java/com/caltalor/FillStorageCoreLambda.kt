/*
 * Core-image pass after a successful main pass, continuing from its progress.
 */
package com.caltalor

class FillStorageCoreLambda(val outer: FillStorageStatusLambda, val progress: Int) {
    suspend fun run() {
        // The !! relies on FillStorageStatusLambda launching this only when coreImage is non-null.
        outer.outer.controller.fillStorageFromBufferImpl(outer.outer.coreImage!!, outer.outer.startAddress, outer.outer.packetTimeOut, true, outer.outer.controller.computeBufferSize(outer.outer.mainImage, outer.outer.coreImage), progress, FillStorageProgressLambda(this)::invoke)
    }
}
