package com.solsato.lib.ocr.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import com.solsato.common.getDp
import com.solsato.lib.ocr.utils.ICardScopeViewInfo
import com.solsato.lib.ocr.utils.IOCRCardScope
import com.solsato.lib.ocr.utils.RATIO_TW_ID_CARD

/**
 * The scan frame drawn over the camera preview around the card ROI (normalised corners, clockwise
 * from the top left), as a full border or as corner marks. While started it follows the points of
 * the attached card scope.
 */
class OCRCardScopeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), ICardScopeViewInfo {

    enum class LineStyle { Border, Corner }

    var cardRoi: FloatArray = floatArrayOf()
        set(value) {
            field = value
            notifyCorners()
            invalidate()
        }

    var successMode: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var style: LineStyle = LineStyle.Corner
        set(value) {
            field = value
            invalidate()
        }

    var cardScope: IOCRCardScope? = null

    /** The ROI the card scope starts from. */
    val originalCard: FloatArray
        get() = cardRoi.copyOf()

    private var running = false
    private var listener: CornerDetectionCallback? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2.getDp().toFloat()
    }

    fun setFrameColorAndOpacity(color: Int, opacity: Float) {
        paint.color = color
        paint.alpha = (Color.alpha(color) * opacity.coerceIn(0f, 1f)).toInt()
        invalidate()
    }

    fun setScanFrameWidthDp(width: Number) {
        paint.strokeWidth = width.toFloat() * resources.displayMetrics.density
        invalidate()
    }

    /** The listener gets the frame's corners in view pixels now and whenever they change. */
    fun setOCRCardScopeViewListener(listener: CornerDetectionCallback) {
        this.listener = listener
        notifyCorners()
    }

    override val viewWidth: Int
        get() = width

    override val viewHeight: Int
        get() = height

    override val scopeCardRatio: Double
        get() = initialPoints.takeIf { it.size == 4 && it[1].x > it[0].x }
            ?.let { ((it[2].y - it[1].y) / (it[1].x - it[0].x)).toDouble() } ?: RATIO_TW_ID_CARD

    override val initialPoints: List<PointF>
        get() = if (cardRoi.size < 8 || width == 0 || height == 0) emptyList()
        else (0 until 4).map { PointF(cardRoi[it * 2] * width, cardRoi[it * 2 + 1] * height) }

    override fun start() {
        running = true
        invalidate()
    }

    override fun stop() {
        running = false
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        notifyCorners()
    }

    private fun notifyCorners() {
        initialPoints.takeIf { it.isNotEmpty() }?.let { listener?.onCornersDetected(it) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val points = cardScope?.takeIf { running }?.currentPointList?.takeIf { it.size >= 4 } ?: initialPoints
        if (points.size < 4) return
        if (style == LineStyle.Border) {
            val path = Path().apply {
                moveTo(points[0].x, points[0].y)
                (1 until 4).forEach { lineTo(points[it].x, points[it].y) }
                close()
            }
            canvas.drawPath(path, paint)
        } else {
            // Each corner gets two strokes a fifth of the way along its sides.
            for (i in 0 until 4) {
                val p = points[i]
                for (q in listOf(points[(i + 1) % 4], points[(i + 3) % 4])) {
                    canvas.drawLine(p.x, p.y, p.x + (q.x - p.x) / 5, p.y + (q.y - p.y) / 5, paint)
                }
            }
        }
        // While started, redraw every frame to follow the card scope's animation.
        if (running && cardScope != null) postInvalidateOnAnimation()
    }
}
