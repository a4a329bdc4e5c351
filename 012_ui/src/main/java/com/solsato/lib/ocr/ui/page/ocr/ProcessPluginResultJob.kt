/*
 * Decides how the OCR flow continues after a step has produced its result. The current step is
 * always stopped first. With no plugin result, the awaited OCR result either ends the screen or
 * moves to the next step. A plugin result is routed by the keys in its map. Completion is
 * published through _finished with postValue, which works from any thread.
 */
package com.solsato.lib.ocr.ui.page.ocr

import androidx.lifecycle.viewModelScope
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseNFCFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardNFCFlow
import com.solsato.lib.ocr.step_flow.JPNResidentNFCFlow
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.ui.OCRFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ProcessPluginResultJob(
    private val result: PluginResult?,
    private val viewModel: OCRViewModel
) {

    suspend operator fun invoke() {
        viewModel.flow.stopStep()
        if (result == null) {
            val result = viewModel.awaitStep<OCRResult>()
            // If nextStep returns false, processing ends here by posting the awaited OCR result.
            if (!viewModel.flow.nextStep()) {
                viewModel._finished.postValue(result)
                return
            } else {
                val currentStep = viewModel.flow.currentStep
                if (currentStep is JPNMyNumberCardNFCFlow ||
                    currentStep is JPNDriverLicenseNFCFlow ||
                    currentStep is JPNResidentNFCFlow
                ) {
                    // For the three NFC steps, the detector's onFinish gets the current pass data,
                    // or an empty map when there is none.
                    viewModel.flow.setupCurrentStep()
                    OCRFactory.detector?.onFinish?.invoke(
                        viewModel.passResultState.value?.ocrResult?.data ?: emptyMap()
                    )
                } else {
                    viewModel.finishStep()
                }
            }
        } else if (result.mapResult.containsKey("thickness")) {
            // This key is checked before df2ef02, so a map holding both takes this path.
            // finishStep runs whatever nextStep returns.
            viewModel.awaitStep<OCRResult>()
            viewModel.flow.nextStep()
            viewModel.finishStep()
        } else if (result.mapResult.containsKey("df2ef02")) {
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                RecognizeResultCoroutine(result, viewModel).invoke(this)
            }
        } else if (!viewModel.flow.nextStep()) {
            viewModel.flow.finish(
                mapResult = result.mapResult,
                photoBitmapBase64 = result.photoBitmapBase64
            )
            viewModel._finished.postValue(result)
        }
    }
}
