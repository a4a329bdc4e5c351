/*
 * Covers the camera screen with an opaque white mask that has an oval hole where the face should
 * be, plus a Lottie scanning animation sized around that oval. setFaceNormalizedRect turns a 0..1
 * rect into pixels, which both the oval and the animation sizes use. updateUiStage picks which of
 * two animations is shown and playing. setUIStatus sets the status that drawFaceRect reads to tint
 * the animation outline with the configured error or success frame. onDraw schedules another draw
 * every frame, so the mask follows the latest rect and status.
 */
package com.solsato.lib.liveness.ui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.solsato.lib.AuthMe

class LivenessUIView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
  private var uiStage: UiStage = UiStage.IdleStage
  private var uiStatus: UiStatus = UiStatus.NormalStatus
  private var faceRect: RectF? = null
  private val faceDrawRect: RectF = RectF()

  private val scanning2LargeAnim: LottieAnimationView by lazy {
    findViewById(R.id.animation_scanning_2_large)
  }

  private val scanning2SmallAnim: LottieAnimationView by lazy {
    findViewById(R.id.animation_scanning_2_small)
  }

  init {
    inflate(context, R.layout.item_liveness, this)
    // ViewGroups skip onDraw by default; this turns it on so the mask gets painted.
    setWillNotDraw(false)
    // A software layer gives the view its own bitmap, so the XOR in drawFaceRect punches its hole
    // into this view's pixels.
    setLayerType(LAYER_TYPE_SOFTWARE, null)
  }

  private fun drawFaceRect(canvas: Canvas) {
    val viewWidth = width
    val viewHeight = height
    val paint = Paint().apply {
      color = Color.WHITE
      alpha = 0xff
      strokeWidth = 50f
    }
    canvas.drawRect(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat(), paint)

    // With opaque black drawn over opaque white, XOR gives alpha 1·0 + 1·0 = 0, so the oval
    // becomes transparent.
    val xFerMode = PorterDuffXfermode(PorterDuff.Mode.XOR)
    paint.apply {
      xfermode = xFerMode
      color = Color.BLACK
      alpha = 0xff
      style = Paint.Style.FILL
    }
    drawFaceOval(canvas, paint)

    val color = if (uiStatus == UiStatus.ErrorStatus) {
      Color.parseColor(AuthMe.uiOption.livenessErrorScanFrame.color)
    } else if (uiStatus == UiStatus.SuccessStatus) {
      Color.parseColor(AuthMe.uiOption.livenessSuccessScanFrame.color)
    } else {
      android.R.color.transparent
    }
    val anim =
      if (scanning2LargeAnim.visibility == View.VISIBLE) scanning2LargeAnim else scanning2SmallAnim
    // Normal status adds no callbacks and leaves the animation's existing ones as they are.
    if (uiStatus == UiStatus.ErrorStatus || uiStatus == UiStatus.SuccessStatus) {
      val borderWidth = if (uiStatus == UiStatus.ErrorStatus) {
        AuthMe.uiOption.livenessErrorScanFrame.borderWidth
      } else if (uiStatus == UiStatus.SuccessStatus) {
        AuthMe.uiOption.livenessSuccessScanFrame.borderWidth
      } else {
        6f
      }
      updateMaskFrameColor(anim, color, borderWidth.toFloat())
    }
  }

  private fun drawFaceOval(canvas: Canvas, paint: Paint) {
    // Copied so faceDrawRect stays unchanged; the 10px inset per side makes the oval 20px smaller
    // than the rect in each dimension.
    val ovalRect = RectF(faceDrawRect)
    ovalRect.apply {
      left += 10f
      top += 10f
      right -= 10f
      bottom -= 10f
    }
    canvas.drawOval(ovalRect, paint)
  }

  private fun updateFaceDrawRect(rect: RectF) {
    val w = width
    val h = height
    // E.g. rect (0.2, 0.1, 0.8, 0.7) on a 1000x2000 view gives (200, 200, 800, 1400).
    val l = rect.left * w
    val t = rect.top * h
    val r = rect.right * w
    val b = rect.bottom * h
    faceDrawRect.run {
      left = l
      top = t
      right = r
      bottom = b
    }

    // UI Debugging
    Log.d("LivenessUIView", "\ud83c\udfa8 [UI] View size: ${w}x${h}")
    Log.d("LivenessUIView", "\ud83c\udfa8 [UI] ROI normalized: $rect")
    Log.d("LivenessUIView", "\ud83c\udfa8 [UI] ROI pixels: $faceDrawRect")

    (context as Activity).runOnUiThread {
      val horizontalPadding = 20f
      val verticalPadding = 20f
      // Subtracting 20 matches drawFaceOval's inset. E.g. a 600x1200 rect gives a 580x1180 oval
      // and 638x1298 animations.
      val ovalWidth = (faceDrawRect.width()) - horizontalPadding
      val ovalHeight = (faceDrawRect.height()) - verticalPadding

      val baseWidth = ovalWidth * 1.1f
      val baseHeight = ovalHeight * 1.1f

      // Log sizes for verification
      Log.d("LivenessUIView", "\ud83c\udfa8 [UI] Oval size (with padding): ${ovalWidth}px x ${ovalHeight}px")
      Log.d(
        "LivenessUIView",
        "\ud83c\udfa8 [UI] Animation size (1.1x): ${baseWidth.toInt()}px x ${baseHeight.toInt()}px"
      )

      scanning2LargeAnim.apply {
        layoutParams = layoutParams.apply {
          width = baseWidth.toInt()
          height = baseHeight.toInt()
        }
      }
      scanning2SmallAnim.apply {
        layoutParams = layoutParams.apply {
          width = baseWidth.toInt()
          height = baseHeight.toInt()
        }
      }
    }
  }

  private fun playAnimation(view: LottieAnimationView, inVisibleView: LottieAnimationView) {
    view.visibility = View.VISIBLE
    inVisibleView.visibility = View.GONE
    view.playAnimation()
  }

  /**
   * Both callbacks target every layer named "circle line" at any depth. The colour is painted over
   * its pixels with SRC_ATOP, and the stroke is five times width, e.g. 4 gives 20.
   */
  private fun updateMaskFrameColor(view: LottieAnimationView, color: Int, width: Float = 6f) {
    view.addValueCallback(
      KeyPath("**", "circle line", "**"),
      LottieProperty.COLOR_FILTER
    ) { value: LottieFrameInfo<ColorFilter> ->
      return@addValueCallback PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    view.addValueCallback(KeyPath("**", "circle line", "**"), LottieProperty.STROKE_WIDTH) { info ->
      return@addValueCallback width * 5
    }
  }

  fun updateUiStage(stage: UiStage) {
    // Ignores a repeat of the current stage and a move from DoneStage to SmallScanStage.
    if (stage == this.uiStage || this.uiStage == UiStage.DoneStage && stage == UiStage.SmallScanStage) {
      return
    }
    // From IdleStage, LargeScanStage is refused, so scanning must start with SmallScanStage;
    // IdleStage and DoneStage are stored but play nothing.
    if (uiStage == UiStage.IdleStage && stage == UiStage.LargeScanStage) {
      return
    }
    this.uiStage = stage
    if (this.uiStage == UiStage.LargeScanStage) {
      playAnimation(scanning2LargeAnim, scanning2SmallAnim)
    } else if (this.uiStage == UiStage.SmallScanStage) {
      playAnimation(scanning2SmallAnim, scanning2LargeAnim)
    }
  }

  fun setFaceNormalizedRect(rect: RectF?) {
    // A null rect is stored, but the pixel rect and animation sizes keep their previous values.
    faceRect = rect
    if (rect == null) {
      return
    }
    updateFaceDrawRect(rect)
  }

  override fun onDraw(canvas: Canvas) {
    drawFaceRect(canvas)
    postInvalidateOnAnimation()
  }

  fun setUIStatus(status: UiStatus) {
    if (this.uiStatus == status) {
      return
    }
    uiStatus = status
    invalidate()
  }

}
