/*
 * Forwards non-null card points and a camera-to-view ratio to the OCR view's card region update.
 */
package com.solsato.lib.ocr.ui.page.ocr

import kotlinx.coroutines.flow.FlowCollector

class OverlayPointsCollector(private val activity: OCRActivity): FlowCollector<Pair<FloatArray?, Number>> {
    override suspend fun emit(value: Pair<FloatArray?, Number>) {
        val points = value.first
        val cameraToViewRatio = value.second
        if (points != null) {
            // toLong drops any fraction, so a ratio of 1.75 reaches updateCardRoi as 1.
            activity.ocrView.updateCardRoi(points, cameraToViewRatio.toLong())
        }
    }
}
