/*
 * Calling an instance destroys the view model's liveness use case.
 */
package com.solsato.lib.liveness.ui

class DestroyLivenessLambda(
    private val viewModel: LivenessViewModel
) {
    suspend operator fun invoke() {
        viewModel.livenessUseCase.destroy()
    }
}
