package com.solsato.lib.common

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * What a screen hands back to the host under AuthMe.VALUE_RESULT_DATA; read it with
 * AuthMe.getAuthMeResult(intent). Not sealed, because the liveness, NFC and OCR packages add their
 * own results.
 */
interface AuthMeResult : Parcelable {

    /**
     * Comes back with RESULT_OK.
     */
    interface Success : AuthMeResult

    /**
     * Comes back with RESULT_CANCELED.
     */
    interface Failed : AuthMeResult {
        /**
         * The user closed the result page without confirming it.
         */
        @Parcelize
        object Dropout : Failed
    }

    /**
     * A document read by the OCR screens.
     */
    interface OCRSuccess : Success

    @Parcelize
    object Successful : Success

    /**
     * bytes holds the JPEG of the last checked frame, or null when it was not kept.
     */
    @Parcelize
    class LivenessSuccess(val bytes: ByteArray?) : Success

    /**
     * The library was not initialised, or the engine refused activation. Also thrown when no
     * context is there for the model repository.
     */
    @Parcelize
    object UnInitialized : Exception("AuthMe is not initialized or not activated"), Failed

    /**
     * A model list was empty or a model file could not be downloaded.
     */
    @Parcelize
    object DownloadModelException : Exception("Model download failed"), Failed

    @Parcelize
    object InvalidAccessTokenError : Failed

    @Parcelize
    object CameraRuntimePermissionException : Failed

    @Parcelize
    object OCRTimeout : Failed

    @Parcelize
    object OCRFailed : Failed

    @Parcelize
    object OCR_Canceled : Failed

    @Parcelize
    object OCR_Canceled_btn : Failed

    @Parcelize
    object PluginFailed : Failed

    @Parcelize
    object ResultMergeFailed : Failed

    @Parcelize
    object GetResultFailed : Failed

    @Parcelize
    object LivenessFailed : Failed

    @Parcelize
    object LivenessNotPass : Failed

    @Parcelize
    object Liveness_Canceled_btn : Failed

    /**
     * Body of the liveness result endpoint. Keys missing from the JSON stay null; the no-argument
     * form is the empty answer used when polling ends without a result.
     */
    class LivenessResponse(
        @SerializedName("state")
        val state: String? = null,
        @SerializedName("isPass")
        val pass: Boolean? = null,
        @SerializedName("score")
        val score: Float? = null,
        @SerializedName("createTime")
        val createTime: String? = null,
        @SerializedName("updateTime")
        val updateTime: String? = null,
        @SerializedName("expiryTime")
        val expiryTime: String? = null
    ) {
        /**
         * False unless the server said the face passed.
         */
        fun isPass(): Boolean = pass == true
    }
}
