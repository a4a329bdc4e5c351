/*
 * Reacts to engine results by showing the cropped result image in the OCR view; null values are
 * ignored. When result checking is disabled it skips the preview and advances straight to the next
 * flow with nextFlow(null). Card OCR results take the crop from a BaseOCRStepFlow and also set the
 * front or back title; MRZ results take the crop from a PassportFlow.
 */
package com.solsato.lib.ocr.ui.page.ocr

import android.graphics.Bitmap
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import com.solsato.lib.ocr.step_flow.PassportFlow
import kotlinx.coroutines.flow.FlowCollector

class EngineResultCollector(private val activity: OCRActivity): FlowCollector<EngineServiceResult?> {
    override suspend fun emit(value: EngineServiceResult?) {
        if (value != null) {
            if (!activity.checkResultEnable) {
                activity.nextFlow(null)
                return
            }

            if (value is EngineServiceResult.CardOCR) {
                val flow = activity.viewModel.stepFlow.value
                var cropImage: Bitmap? = null
                // If the current step flow is not of the expected type, a null image is passed to
                // showResultImage.
                if (flow != null && flow is BaseOCRStepFlow) {
                    cropImage = flow.cropImage
                }
                activity.ocrView.showResultImage(cropImage, true)
                // The match ignores case, so a key ending in "front" also counts as the front
                // side.
                val isFront =
                    activity.ocrFlow.currentStep.cardType.key.endsWith("Front", true)
                activity.ocrView.setResultTitleForSide(isFront)
            } else if (value is EngineServiceResult.MRZ) {
                val flow = activity.viewModel.stepFlow.value
                var cropImage: Bitmap? = null
                if (flow != null && flow is PassportFlow) {
                    cropImage = flow.cropImage
                }
                activity.ocrView.showResultImage(cropImage, true)
            }
        }
    }
}
