/*
 * Stops the flow's active step if there is one, then runs the completion callback on the main
 * thread after cancel returns.
 */
package com.solsato.lib.ocr.ui.page.ocr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * currentStepOrNull?.cancel() 후 Main 디스패처에서 onDone 호출.
 */
class StopCurrentStepAction(
    private val owner: OCRViewModel,
    private val onDone: () -> Unit
) {
    suspend fun run() {
        owner.ocrFlow.currentStepOrNull?.cancel()
        withContext(Dispatchers.Main) { onDone() }
    }
}
