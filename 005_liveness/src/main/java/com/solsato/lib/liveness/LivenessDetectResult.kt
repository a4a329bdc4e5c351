/*
 * Defines the two outcomes of a liveness detection as parcelable singletons that are both generic
 * AuthMeResult outcomes and LivenessDetectResult values.
 */
package com.solsato.lib.liveness

import android.annotation.SuppressLint
import com.solsato.lib.common.AuthMeResult
import kotlinx.android.parcel.Parcelize

/**
 * Liveness result
 *
 */
interface LivenessDetectResult : AuthMeResult {
    @SuppressLint("ParcelCreator")
    @Parcelize
    object Success : AuthMeResult.Success, LivenessDetectResult

    @SuppressLint("ParcelCreator")
    @Parcelize
    object Failed : AuthMeResult.Failed, LivenessDetectResult
}
