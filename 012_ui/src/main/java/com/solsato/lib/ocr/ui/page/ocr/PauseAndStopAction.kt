package com.solsato.lib.ocr.ui.page.ocr

class PauseAndStopAction(private val owner: OCRViewModel) {
    /**
     * 최초 1회만 동작:
     * - pausedFlag == null 일 때만 pauseStep() 후 stopStep() 호출.
     */
    suspend fun run() {
        if (owner.pausedFlag != null) return
        // Set before suspending, so a repeated call returns early.
        owner.pausedFlag = false
        owner.ocrFlow.pauseStep()
        owner.ocrFlow.stopStep()
    }
}
