package com.solsato.lib.ocr.ui.view

import android.graphics.PointF

/**
 * Receives the corner points detected for a card.
 */
interface CornerDetectionCallback {
    /**
     * CardImageCropper reads points 0, 1 and 2, so at least three are needed.
     */
    fun onCornersDetected(points: List<PointF>)
}
