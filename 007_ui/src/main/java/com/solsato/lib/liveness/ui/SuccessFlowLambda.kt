/*
 * Finishes a liveness attempt after capture. It checks the optional verifier, uploads the result,
 * fetches the server verdict, and then posts either success with the passed image or failure.
 */
package com.solsato.lib.liveness.ui

import com.solsato.lib.collectlog.CollectLogManager
import com.solsato.lib.common.AuthMeResult

internal class SuccessFlowLambda(private val viewModel: LivenessViewModel) {
    suspend operator fun invoke() {
        // Only an explicit false from the verifier stops the flow, and frees the screen. A null
        // verifier lets it go on.
        if (viewModel.verifier?.invoke() == false) {
            viewModel.uploading = false
            viewModel._isBusy.value = false
            return
        }
        viewModel.uploadSucceeded = viewModel.livenessUseCase.startUploadResult()
        if (!viewModel.uploadSucceeded) {
            viewModel.uploading = false
            viewModel._isBusy.value = false
            viewModel._notPassedEvent.setValue(true)
            return
        }
        // Shows progress from zero while the verdict is fetched.
        viewModel._showProgress.postValue(true to 0)
        val livenessResult = viewModel.livenessUseCase.getLivenessResult()
        viewModel.showFeedback()
        // Success is posted when the result passes or its state is Done. A null result counts as a
        // failure and is logged.
        viewModel._finished.postValue(if (livenessResult?.isPass() == true || livenessResult?.state == "Done") AuthMeResult.LivenessSuccess(viewModel.frameBytes.value) else run {
            CollectLogManager.sendLog("Result pass but status is fail", "startSuccessFlow")
            AuthMeResult.LivenessFailed
        })
        viewModel.uploading = false
    }
}
