package com.solsato.lib.ocr.ui.view

import android.animation.Animator
import android.view.View
import timber.log.Timber

/**
 * Animation listener that shows imgCard with reset rotation when the animation starts,
 * then schedules hiding imgCard when the animation completes.
 */
internal class CardAnimationListener(
    private val ocrView: OCRView
) : Animator.AnimatorListener {
    /**
     * Rotation is reset so the card starts flat even if an earlier flip left it turned.
     */
    override fun onAnimationStart(animation: Animator) {
        Timber.d("[OCRView Animation] ✅ Animation STARTED - imgCard visible, rotation reset")
        ocrView.imgCard.visibility = View.VISIBLE
        ocrView.imgCard.rotationY = 0f
        ocrView.imgCard.rotationX = 0f
    }

    /**
     * The optional callback runs before the hide is scheduled, and a cancelled animation still
     * reaches here after onAnimationCancel.
     */
    override fun onAnimationEnd(animation: Animator) {
        Timber.d("[OCRView Animation] ✅ Animation ENDED - scheduling hide")

        // Call optional callback
        ocrView.onAnimationEnd?.invoke()

        // Schedule hiding the card when the flip animation ends
        ocrView.scheduleHideCard()
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
