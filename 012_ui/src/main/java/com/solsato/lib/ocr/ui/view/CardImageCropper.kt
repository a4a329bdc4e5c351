/*
 * Handles reported card corners by building a full-size copy of the source bitmap tinted with the
 * view's card hint color and opacity. It shows that copy in the cropped image view. It also sizes
 * the overlay to the width and height derived from the corners and makes the overlay the only
 * child of the thickness frame.
 */
package com.solsato.lib.ocr.ui.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.ceil

internal class CardImageCropper(
    private val sourceBitmap: Bitmap,
    private val croppedImageView: AppCompatImageView,
    private val overlayView: View,
    private val ocrView: OCRView
) : CornerDetectionCallback {
    override fun onCornersDetected(points: List<PointF>) {
        // Calculate dynamic width and height based on corner points
        // Use ceil to round up to the nearest whole number
        val width =
            ceil(points[1].x - points[0].x).toInt()
        val height = ceil(
            points[2].y - points[1].y
        ).toInt()

        // The new bitmap matches the source size, not the corner size, and falls back to ARGB_8888
        // when the source reports no config.
        val resultBitmap = sourceBitmap.width.let {
            Bitmap.createBitmap(
                it, sourceBitmap.height,
                sourceBitmap.config ?: Bitmap.Config.ARGB_8888
            )
        }
        // SRC_IN keeps the source's alpha but replaces its colors, so the card becomes a solid
        // silhouette in the hint color. An opacity of 0.5 gives alpha 127.
        val paint = Paint().apply {
            colorFilter =
                PorterDuffColorFilter(ocrView.cardHintColor, PorterDuff.Mode.SRC_IN)
            alpha = (255 * ocrView.cardHintOpacity).toInt()
        }

        val combineImages = Canvas(resultBitmap)
        // Draw the source bitmap tinted with the card hint color
        combineImages.drawBitmap(sourceBitmap, 0f, 0f, paint)

        croppedImageView.setImageBitmap(
            resultBitmap
        )
        overlayView.layoutParams = FrameLayout.LayoutParams(width, height)
        // Clearing first keeps addView from throwing when the overlay is already a child of this
        // frame from an earlier callback.
        ocrView.thicknessFrame.removeAllViews()
        ocrView.thicknessFrame.addView(overlayView)
    }
}
