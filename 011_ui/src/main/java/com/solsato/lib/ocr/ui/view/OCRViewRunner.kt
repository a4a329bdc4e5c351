package com.solsato.lib.ocr.ui.view

/**
 * Runs the success fade-out on the given [OCRView].
 */
internal class OCRViewRunner(private val view: OCRView): Runnable {

    override fun run() {
        // Keeps a strong reference to the view, so a pending instance holds it until run.
        view.playSuccessFadeOut()
    }
}
