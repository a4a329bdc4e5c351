/*
 * Two parcelable singleton outcomes of a liveness detection, each also typed as the shared
 * AuthMeResult success or failure.
 */
package com.solsato.lib.liveness.model

import com.solsato.lib.common.AuthMeResult
import kotlinx.android.parcel.Parcelize

sealed interface LivenessDetectResult : AuthMeResult {
    @Parcelize
    object Success : AuthMeResult.Success, LivenessDetectResult

    @Parcelize
    object Failed : AuthMeResult.Failed, LivenessDetectResult
}
