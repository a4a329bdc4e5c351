/*
 * Rolls the OCR flow back for another attempt, clears the view model's card region, cropped image
 * and result, resets state, then calls onComplete.
 */
package com.solsato.lib.ocr.ui.page.ocr

internal class RedoCoroutine(
    private val viewModel: OCRViewModel,
    private val onComplete: () -> Unit
) {

    suspend operator fun invoke() {

        val ocrFlow = viewModel.ocrFlow

        ocrFlow.redo()

        //重置card ROI
        viewModel.cardRoi.value = ocrFlow.cardRoi to 0L

        //重置cropImage
        viewModel.cropImage = null

        viewModel.ocrResult.value = null

        viewModel.resetState()

        onComplete()
    }
}
