/*
 * Handles a manually captured frame. It recognizes the current step's bitmap, records labels and a
 * pass result in the view model, and then hands off to plugin-result handling. It takes the same
 * path as the card OCR job, but it reads the step's currentBitmap instead of the crop and also
 * uses that bitmap as the face image.
 */
package com.solsato.lib.ocr.ui.page.ocr

import androidx.lifecycle.viewModelScope
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import kotlinx.coroutines.launch
import timber.log.Timber

internal class ProcessDefaultResultJob(
    private val viewModel: OCRViewModel
) {

    suspend operator fun invoke() {
        runCatching {
            with(viewModel) {
                // This throws if the current step is not a BaseOCRStepFlow or has no bitmap.
                // runCatching turns that into failed = true.
                val bitmap = (flow.currentStep as BaseOCRStepFlow).currentBitmap!!

                val segmentationResult = flow.recognize(bitmap)

                if (segmentationResult == null) { // segmentationResult不存在
                    Timber.e("manualPass error: segmentationResult is null")
                    error.value = Exception("manual capture ocr recognize error: details is null")
                    return@with
                } else {
                    if (segmentationResult.detectCardResult == false) {
                        error.value = Exception("ocr recognize error: detectCardResult is false")
                    }
                    // 正面的结果放入primary, 其他放入secondary
                    if (flow.currentStep.cardType.key.endsWith("Front", ignoreCase = true)) {
                        labelMaps.primaryLabels.putAll(segmentationResult.details)
                    } else {
                        labelMaps.secondaryLabels.putAll(segmentationResult.details)
                    }

                    passResult.value = createPassResult(
                        segmentationResult.details,
                        faceImage = bitmap
                    )

                    // 处理返回的OCR plugin
                    viewModelScope.launch {
                        // The job is launched rather than awaited, so exceptions inside it are not
                        // caught by the runCatching above.
                        ProcessPluginResultJob(result = null, viewModel = this@with).invoke()
                    }
                }
            }
        }.onFailure { e ->
            Timber.e("manualPass error: $e")
            viewModel.failed.value = true
        }
    }
}
