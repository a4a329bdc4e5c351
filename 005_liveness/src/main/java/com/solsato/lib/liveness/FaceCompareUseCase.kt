package com.solsato.lib.liveness

import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import com.solsato.lib.CompareResult
import com.solsato.lib.FaceImageComparable
import com.solsato.lib.liveness.repository.LivenessRepository

/**
 * Case handle face compare request to repo
 */
class FaceCompareUseCase(val repository: LivenessRepository = LivenessFactory.getLivenessRepo()) {
    /**
     * Face compare
     *
     * @param bitmap1
     * @param bitmap2
     */
    @WorkerThread
    @Deprecated("Remove in server, we will remove this in future.")
    fun faceCompare(bitmap1: Bitmap, bitmap2: Bitmap): CompareResult {
        return repository.faceCompare(bitmap1, bitmap2)
    }

    /**
     * Face compare
     *
     * @param image1
     * @param image2
     */
    @WorkerThread
    fun faceCompare(image1: FaceImageComparable, image2: FaceImageComparable): CompareResult {
        // This call blocks until the repository returns, so keep it off the main thread as
        // @WorkerThread marks.
        return repository.faceCompare(image1, image2)
    }
}
