/*
 * Ends capture by starting the upload when cancelled, otherwise by running it.
 */
package com.solsato.lib.liveness.ui

internal class CaptureStopLambda(private val viewModel: LivenessViewModel) {
    suspend operator fun invoke() {
        if (viewModel.cancelled) viewModel.startUpload() else viewModel.runUpload()
    }
}
