/*
 * A spinner that draws a full ring stroked with a sweep gradient, running from a solid color to
 * that color at zero alpha, and spins the whole view. onSizeChanged fixes the center and radius
 * and builds the shader, and setProgressColor rebuilds it once a size is known. Attach and detach
 * start and stop an endless rotation, and the progress methods keep no state.
 */
package com.solsato.lib.ui.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

/**
 * Conic gradient를 사용하는 로딩 표시 View
 * SweepGradient로 구현
 */
class ConicGradientProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var radius: Float = 0f
    /**
     * The stroke is centered on the circle, so subtracting its full width from the radius leaves
     * half of it as a margin inside the view's edge.
     */
    private val strokeWidth = 25f
    private var rotationAnimator: ObjectAnimator? = null
    private val defaultColor = "#00C1B6"
    private var solidColor: Int = Color.parseColor(defaultColor)
    /**
     * Putting "00" before the six hex digits gives the same color with alpha zero, which is the
     * gradient's fading end.
     */
    private var transparentColor: Int = Color.parseColor("#00" + defaultColor.removePrefix("#"))

    init {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.strokeCap = Paint.Cap.ROUND
    }

    /**
     * 진행률 색상 설정
     * 
     * @param colorHex HEX 형식의 색상 문자열 (예: "#FF0000" 또는 "FF0000")
     */
    fun setProgressColor(colorHex: String) {
        val color = if (colorHex.startsWith("#")) {
            Color.parseColor(colorHex)
        } else {
            Color.parseColor("#$colorHex")
        }
        
        solidColor = color
        // The color is stored even before layout. While radius is still 0, onSizeChanged builds
        // the shader later from these stored values.
        transparentColor = Color.parseColor("#00" + colorHex.removePrefix("#"))
        
        if (radius > 0) {
            setupGradient()
            invalidate()
        }
    }

    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // For a 200 by 300 view, the center is (100, 150) and the radius is 100 - 25 = 75. If the
        // shorter side is under 50 px, the radius is zero or negative and nothing is drawn.
        radius = min(w, h) / 2f - strokeWidth
        
        setupGradient()
    }

    private fun setupGradient() {
        if (radius <= 0) return
        
        val colors = intArrayOf(solidColor, transparentColor)
        
        // positions: 각 색상의 위치 (0.0 ~ 1.0)
        val positions = floatArrayOf(0f, 1f)
        
        // The gradient normally starts at the right of the circle. Rotating it 90 degrees about
        // the center moves the solid start to the bottom, and the color fades clockwise from
        // there.
        val sweepGradient = SweepGradient(centerX, centerY, colors, positions).apply {
            // Matrix를 사용해서 그라데이션 시작점을 중심 기준 90도 회전
            val matrix = Matrix()
            matrix.postRotate(90f, centerX, centerY)
            setLocalMatrix(matrix)
        }
        paint.shader = sweepGradient
    }

    /**
     * 회전 애니메이션 시작 (0→360도 무한 반복)
     */
    private fun startRotation() {
        // Canceling any running animator first keeps two rotations from driving the same property
        // when start is called twice.
        stopRotation()
        // The animator changes the view's own rotation property, so the whole ring turns about its
        // pivot, which is its center by default. The gradient is not rebuilt.
        val animator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f).apply {
            duration = 1200L // 1.2초에 한 바퀴
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        animator.start()
        rotationAnimator = animator
    }

    /**
     * 회전 애니메이션 정지
     */
    private fun stopRotation() {
        rotationAnimator?.cancel()
        rotationAnimator = null
    }

    /**
     * Spinning is tied to being in a window: the infinite animator is canceled on detach and
     * restarted on each attach.
     */
    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startRotation()
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopRotation()
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        if (radius <= 0) return
        
        val rect = RectF(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )
        
        // 전체 원을 그림 (스피너 모드)
        canvas.drawArc(rect, 0f, 360f, false, paint)
    }

    /**
     * 진행률은 사용하지 않음 (아무 동작도 하지 않음)
     */
    fun setProgress(progress: Float) {
    }

    fun getProgress(): Float = 0f
    
    /**
     * 진행률 애니메이션 (아무 동작도 하지 않음)
     */
    fun animateToProgress(targetProgress: Float, duration: Long = 1000) {
    }
    
    /**
     * 회전 애니메이션 시작
     */
    fun startSpinAnimation() {
        startRotation()
    }
    
    /**
     * 회전 애니메이션 정지
     */
    fun stopSpinAnimation() {
        stopRotation()
    }
}
