/*
 * After the flow's timeout detection returns, this marks the scan as timed out and stops the
 * current step.
 */
package com.solsato.lib.ocr.ui.page.ocr

internal class TimeoutCoroutine(
    private val viewModel: OCRViewModel
) {

    suspend operator fun invoke() {

        viewModel.ocrFlow.startTimeoutDetection()

        // 扫描超时
        viewModel._isTimeout.postValue(true)
        viewModel.ocrFlow.stopStep()
    }
}
