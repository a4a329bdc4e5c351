/*
 * Clears the stored passed image by emitting null to the frame flow.
 */
package com.solsato.lib.liveness.ui

internal class ClearPassedLambda(private val viewModel: LivenessViewModel) {
    suspend operator fun invoke() {
        viewModel.frameBytes.emit(null)
    }
}
