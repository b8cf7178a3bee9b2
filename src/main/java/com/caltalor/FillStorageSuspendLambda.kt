/*
 * Entry point of a storage fill: writes the main image first and, if there is no main image,
 * writes the core image alone.
 */
package com.caltalor

class FillStorageSuspendLambda(val controller: DealerTargetController, val mainImage: ByteArray?, val startAddress: Int, val packetTimeOut: Int, val coreImage: ByteArray?) {
    suspend fun run(){
        // The main image takes precedence; the core image is handled later by
        // FillStorageStatusLambda.
        if (mainImage != null) {
            // Core flag false, progress starts at 0, and the buffer size counts both images.
            controller.fillStorageFromBufferImpl(mainImage, startAddress, packetTimeOut, false, controller.computeBufferSize(mainImage, coreImage), 0, FillStorageStatusLambda(this)::invoke)
        } else if (coreImage != null) {
            // Core-only write: core flag true, size computed without a main image.
            controller.fillStorageFromBufferImpl(coreImage, startAddress, packetTimeOut, true, controller.computeBufferSize(null, coreImage), 0, FillStorageDoneLambda(this)::invoke)
        } else if (coreImage != null) {
            controller.fillStorageFromBufferImpl(coreImage, startAddress, packetTimeOut, true, controller.computeBufferSize(null, coreImage), 0, FillStorageCoreDoneLambda(this)::invoke)
        }
    }

}
