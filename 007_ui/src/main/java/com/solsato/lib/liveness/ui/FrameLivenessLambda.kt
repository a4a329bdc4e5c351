/*
 * Runs one camera frame through the depth-based liveness check under the view model's lock, so
 * analyses of different frames do not overlap. Without a reference image, the frame goes to
 * ProcessFrameLambda in a new coroutine instead. Each result updates the stage and hint messages.
 * A passing finished stage stores the passed image and starts the upload. A failed finished stage
 * stops detection once and runs the upload.
 */
package com.solsato.lib.liveness.ui

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.solsato.common.stats.AuthmeUploadStats
import com.solsato.enginelib.engine.FASStage
import com.solsato.enginelib.engine.FASStatus
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal class FrameLivenessLambda(private val viewModel: LivenessViewModel, private val frame: Bitmap, private val reference: Bitmap?) {
    suspend operator fun invoke() {
        viewModel.lock.withLock {
            // A separate, immutable copy is analysed, falling back to ARGB_8888 when the bitmap
            // reports no config.
            val frameCopy = frame.copy(frame.config ?: Bitmap.Config.ARGB_8888, false)
            // This return leaves the whole lock block, so that frame produces no stats, messages
            // or upload.
            val referenceCopy = reference?.let { viewModel.rotateFrame(it) } ?: run { viewModel.viewModelScope.launch { ProcessFrameLambda(viewModel, frame).invoke() }; return }
            val startTime = System.nanoTime()
            val measuredAnalysis = viewModel.livenessUseCase.runWithDepth(frameCopy, referenceCopy)
            // Time spent on the depth check, in milliseconds
            AuthmeUploadStats.frame("\u6d3b\u9ad4", (System.nanoTime() - startTime) / 1E06)
            if (measuredAnalysis == null) return
            viewModel.handleResult(measuredAnalysis.result)
            viewModel.messageData.postValue(viewModel.stageMessage(measuredAnalysis.result.stage))
            viewModel.hintData.postValue(viewModel.statusMessage(measuredAnalysis.result.status))
            when {
                measuredAnalysis.result.status == FASStatus.FAS_Pass && measuredAnalysis.result.stage == FASStage.FAS_Stage_Done -> {
                    viewModel.frameBytes.emit(measuredAnalysis.passedImageData)
                    viewModel.stopDetection()
                    viewModel.running = false
                    viewModel.startUpload()
                }

                // Any result other than a failed finished stage needs nothing more.
                measuredAnalysis.result.status != FASStatus.FAS_Failed || measuredAnalysis.result.stage != FASStage.FAS_Stage_Done -> Unit
                // A failure is handled only once, and not after a timeout
                viewModel.stopped || viewModel.isTimeout.value != false -> Unit
                else -> {
                    viewModel.running = false
                    viewModel.stopped = true
                    viewModel.stopDetection()
                    viewModel.runUpload()
                }
            }
        }
    }
}
