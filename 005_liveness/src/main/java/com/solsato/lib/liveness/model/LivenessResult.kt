/*
 * Liveness outcomes: a success holding an optional captured image file, a singleton failure, and a
 * plain response record with pass flag, score and timestamps.
 */
package com.solsato.lib.liveness.model

import android.graphics.Bitmap
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.utils.CameraExt
import java.io.File
import kotlinx.android.parcel.Parcelize

sealed interface LivenessResult : AuthMeResult {
    @Parcelize
    class Success(private val imageFile: File?) : AuthMeResult.Success, LivenessResult {
        /**
         * Decodes again on every call through CameraExt.rotateAndDecode on the file path, and
         * gives null without decoding when no file was given.
         */
        fun getImage(): Bitmap? = imageFile?.path?.let {
            CameraExt.rotateAndDecode(it)
        }
    }

    @Parcelize
    object Failed : AuthMeResult.Failed, LivenessResult

    data class Response(
        val state: String,
        val isPass: Boolean,
        val score: Float,
        val createTime: String,
        val updateTime: String,
        val expiryTime: String
    )
}
