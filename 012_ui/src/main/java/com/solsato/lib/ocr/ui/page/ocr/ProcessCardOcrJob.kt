/*
 * Runs OCR on the cropped card image of the current step flow and stores the outcome in the view
 * model. The details go into the primary or secondary label map by the step's card type, a pass
 * result is built from them, and plugin-result handling is then started in its own coroutine. Any
 * exception thrown here sets failed.
 */
package com.solsato.lib.ocr.ui.page.ocr

import androidx.lifecycle.viewModelScope
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import kotlinx.coroutines.launch
import timber.log.Timber

internal class ProcessCardOcrJob(private val viewModel: OCRViewModel) {

    suspend operator fun invoke() {
        runCatching {
            with(viewModel) {
                val bitmap = (stepFlow.value as? BaseOCRStepFlow)?.cropImage
                val segmentationResult = if (bitmap == null) null else flow.recognize(bitmap)

                if (segmentationResult == null) { // segmentationResult不存在
                    error.value = Exception("ocr recognize error: details is null")
                    // This leaves only the with block, so failed and the pass result stay
                    // untouched and error is the only signal.
                    return@with
                } else {
                    // A false flag records an error but does not return, so labels and the pass
                    // result are still stored.
                    if (segmentationResult.detectCardResult == false) {
                        error.value = Exception("ocr recognize error: detectCardResult is false")
                    }
                    if (flow.currentStep.cardType.key.endsWith("Front", ignoreCase = true)) {
                        labelMaps.primaryLabels.putAll(segmentationResult.details)
                    } else {
                        labelMaps.secondaryLabels.putAll(segmentationResult.details)
                    }

                    passResult.value = createPassResult(
                        segmentationResult.details,
                        faceImage = (stepFlow.value as? BaseOCRStepFlow)?.cropImage
                    )

                    viewModelScope.launch {
                        ProcessPluginResultJob(result = null, viewModel = this@with).invoke()
                    }
                }
            }
        }.onFailure { e ->
            Timber.e("ocrPass error: $e")
            viewModel.failed.value = true
        }
    }
}
