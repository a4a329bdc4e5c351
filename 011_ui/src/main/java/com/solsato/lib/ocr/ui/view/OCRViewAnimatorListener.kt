package com.solsato.lib.ocr.ui.view

import android.animation.Animator
import android.view.View
import timber.log.Timber

/**
 * Shows the card image and resets its rotation when the animation starts,
 * then notifies the view's end callback and schedules the card reset when it ends.
 */
internal class OCRViewAnimatorListener(private val view: OCRView) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator?) {
        Timber.d("[OCRView Animation] \u2705 Animation STARTED - imgCard visible, rotation reset")
        view.imgCard.visibility = View.VISIBLE
        // Both axes are zeroed so the card starts face-on whatever rotation an earlier run left.
        view.imgCard.rotationX = 0f
        view.imgCard.rotationY = 0f
    }

    override fun onAnimationEnd(animation: Animator?) {
        Timber.d("[OCRView Animation] \u2705 Animation ENDED - scheduling hide")
        // The callback is optional and skipped when null; it always fires before the card reset is
        // scheduled.
        view.onAnimationEnd?.invoke()
        view.scheduleCardReset()
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationRepeat(animation: Animator?) {
    }
}
