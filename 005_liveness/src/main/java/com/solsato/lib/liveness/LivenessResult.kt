/*
 * Reports a liveness run's outcome as a parcelable value. Success keeps an optional face image
 * file and decodes it only when asked, while Failed is a singleton.
 */
package com.solsato.lib.liveness

import android.annotation.SuppressLint
import android.graphics.Bitmap
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.utils.CameraExt
import java.io.File
import kotlinx.android.parcel.Parcelize

/**
 * Liveness result
 *
 */
interface LivenessResult : AuthMeResult {
    @SuppressLint("ParcelCreator")
    @Parcelize
    class Success(private val imageFile: File?) : AuthMeResult.Success, LivenessResult {

        /**
         * Get face image
         *
         * @return image
         */
        fun getImage(): Bitmap? {
            // The file is read, rotated and decoded again on each call, and the result is null
            // when no file was kept.
            return imageFile?.let { CameraExt.rotateAndDecode(it.path) }
        }
    }

    @SuppressLint("ParcelCreator")
    @Parcelize
    object Failed : AuthMeResult.Failed, LivenessResult
}
