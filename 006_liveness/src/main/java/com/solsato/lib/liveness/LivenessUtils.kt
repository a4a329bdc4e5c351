package com.solsato.lib.liveness

import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import com.solsato.lib.CompareResult
import com.solsato.lib.FaceImageComparable

/**
 * Liveness utility for call from java to AuthMe
 *
 */
class LivenessUtils {
    companion object {
        /**
         * One use case is shared by all calls. It is built with the default repository when the
         * companion first loads.
         */
        private val useCase = FaceCompareUseCase()

        /**
         * Face compare
         *
         * @param bitmap1
         * @param bitmap2
         */
        @WorkerThread
        @JvmStatic
        @Deprecated("Remove in server, we will remove this in future.")
        fun faceCompare(bitmap1: Bitmap, bitmap2: Bitmap): CompareResult = useCase.faceCompare(bitmap1, bitmap2)

        /**
         * Face compare
         *
         * @param image1
         * @param image2
         */
        @WorkerThread
        @JvmStatic
        fun faceCompare(image1: FaceImageComparable, image2: FaceImageComparable): CompareResult = useCase.faceCompare(image1, image2)
    }
}
