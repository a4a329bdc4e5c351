/*
 * Marks the liveness screen as failed and reports the cancel-button result to observers of the
 * finished state.
 */
package com.solsato.lib.liveness.ui

import com.solsato.lib.common.AuthMeResult

internal class CancelLambda(private val viewModel: LivenessViewModel) {
    suspend operator fun invoke() {
        viewModel._resultState.postValue(UiStatus.ErrorStatus)
        viewModel._finished.postValue(AuthMeResult.Liveness_Canceled_btn)
    }
}
