/*
 * When the scan-frame animation ends, the scope frame returns to the view's default color and
 * opacity and the success row is hidden. Android's Animator also calls onAnimationEnd after a
 * cancel, so this reset runs in that case too.
 */
package com.solsato.lib.ocr.ui.view

import android.animation.Animator
import android.view.View

internal class ScanFrameEndListener(private val ocrView: OCRView) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {
        // Animation started
    }

    override fun onAnimationEnd(animator: Animator) {
        ocrView.scopeView.setFrameColorAndOpacity(
            ocrView.defaultScanFrameColor,
            ocrView.defaultScanFrameOpacity
        )
        ocrView.linearOcrSuccess.visibility = View.GONE
    }

    override fun onAnimationCancel(animator: Animator) {
        // Animation cancelled
    }

    override fun onAnimationRepeat(animator: Animator) {
        // Animation repeated
    }
}
