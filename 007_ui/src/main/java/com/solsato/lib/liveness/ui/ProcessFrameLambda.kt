/*
 * Runs liveness analysis on one bitmap under the view model's lock, then times it and logs the
 * result. When the result has a status, it goes to the view model, which turns it into stage and
 * hint messages. If the stage is done with a pass, the passed image data is emitted, detection
 * stops and upload starts. If the stage is done with a failure and the view model is neither
 * stopped nor timed out, detection stops and upload runs instead.
 */
package com.solsato.lib.liveness.ui

import android.graphics.Bitmap
import com.solsato.common.stats.AuthmeUploadStats
import com.solsato.enginelib.engine.FASStage
import com.solsato.enginelib.engine.FASStatus
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

class ProcessFrameLambda(
    private val viewModel: LivenessViewModel,
    private val bitmap: Bitmap
) {
    suspend operator fun invoke() {
        // Frames are analysed one at a time.
        viewModel.lock.withLock {
            val inferenceStartTimeNs = System.nanoTime()

            // The use case gets a mutable copy, which falls back to ARGB_8888 when the bitmap
            // reports no config.
            val bm = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)!!
            val output = viewModel.livenessUseCase.run(bm)

            // Nanoseconds divided by 1,000,000 give milliseconds, so 12,500,000 ns becomes 12.5
            // ms.
            val inferenceTimeMs = (System.nanoTime() - inferenceStartTimeNs) / 1_000_000f
            Timber.d("[Liveness Perf] frame=%.1fms", inferenceTimeMs)
            AuthmeUploadStats.frame("活體", inferenceTimeMs)

            // A frame with no output, result or status changes no UI state.
            output?.result?.status?.let { lastState ->
                viewModel.handleResult(output.result)
                viewModel.messageData.postValue(
                    viewModel.stageMessage(output.result.stage)
                )
                viewModel.hintData.postValue(
                    viewModel.statusMessage(output.result.status)
                )

                if (lastState == FASStatus.FAS_Pass && output.result.stage == FASStage.FAS_Stage_Done
                ) {
                    viewModel.frameBytes.emit(output.passedImageData)
                    viewModel.stopDetection()
                    viewModel.running = false
                    viewModel.verifier = viewModel.livenessUseCase.lastFrameUploadJob
                    viewModel.startUpload()
                } else if (lastState == FASStatus.FAS_Failed && output.result.stage == FASStage.FAS_Stage_Done &&
                    !viewModel.stopped && viewModel.isTimeout.value == false) {
                    viewModel.running = false
                    // Setting stopped keeps later frames from entering this failure branch again.
                    viewModel.stopped = true
                    viewModel.stopDetection()
                    viewModel.verifier = viewModel.livenessUseCase.lastFrameUploadJob
                    viewModel.runUpload()
                }
            }
        }
    }
}
