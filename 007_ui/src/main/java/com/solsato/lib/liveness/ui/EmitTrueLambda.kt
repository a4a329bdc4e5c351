/*
 * Calling an instance emits true into the view model's faceReady.
 */
package com.solsato.lib.liveness.ui

class EmitTrueLambda(
    private val viewModel: LivenessViewModel
) {
    suspend operator fun invoke() {
        viewModel.faceReady.emit(true)
    }
}
