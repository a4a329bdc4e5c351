/*
 * Plays the OCR view's scan Lottie animation on true; on false it rewinds it to the start and
 * pauses it.
 */
package com.solsato.lib.ocr.ui.page.ocr

import kotlinx.coroutines.flow.FlowCollector

class ScanAnimationCollector(private val activity: OCRActivity): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            activity.ocrView.lottieOcrScan.playAnimation()
        } else {
            activity.ocrView.apply {
                lottieOcrScan.progress = 0f
                lottieOcrScan.pauseAnimation()
            }
        }
    }
}
