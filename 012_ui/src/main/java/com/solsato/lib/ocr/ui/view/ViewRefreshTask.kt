package com.solsato.lib.ocr.ui.view

// Runnable that fades out the success view of the given OCRView
internal class ViewRefreshTask(
    private val view: OCRView
) : Runnable {
    /**
     * As a Runnable, the fade-out can be posted, or removed, as a delayed task.
     */
    override fun run() {
        view.fadeOutSuccessIndicator()
    }
}
