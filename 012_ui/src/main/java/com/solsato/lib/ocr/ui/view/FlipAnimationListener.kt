/*
 * Handles the visible state around a card flip. On start it fires the view's start callback, shows
 * the back image fully opaque with rotation reset on a hardware layer, and hides the guide frame.
 * On end it clears the front image's rotation and layer, hides the card image, fades the rotate
 * indicator, restores the guide frame, and fires the end callback.
 */
package com.solsato.lib.ocr.ui.view

import android.animation.Animator
import android.view.View
import android.widget.ImageView
import timber.log.Timber

internal class FlipAnimationListener(
    private val frontImage: ImageView,
    private val ocrView: OCRView,
    private val flipLabel: String,
    private val backImage: ImageView
) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        Timber.d("[OCRView Animation] Combined flip STARTED ($flipLabel) on imgCard")
        ocrView.onAnimationStart?.invoke()

        backImage.alpha = 1f
        backImage.rotationY = 0f
        backImage.rotationX = 0f
        backImage.visibility = View.VISIBLE
        // A hardware layer lets the rotation be drawn from a cached texture during the animation.
        backImage.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        ocrView.frameGuideCard.visibility = View.GONE
    }

    override fun onAnimationEnd(animation: Animator) {
        Timber.d("[OCRView Animation] Combined flip ENDED")

        frontImage.rotationY = 0f
        frontImage.rotationX = 0f
        // Dropping the layer after the flip releases the cached texture the front image no longer
        // needs.
        frontImage.setLayerType(View.LAYER_TYPE_NONE, null)

        ocrView.hideCardImage()
        ocrView.fadeRotateIndicator()
        ocrView.frameGuideCard.visibility = View.VISIBLE
        ocrView.frameGuideCard.alpha = 1f
        ocrView.onAnimationEnd?.invoke()
    }

    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}
}
