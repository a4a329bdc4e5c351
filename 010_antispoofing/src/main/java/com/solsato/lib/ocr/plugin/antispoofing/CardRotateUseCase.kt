/*
 * Animates a card outline between rotation poses. turnTo sets the next pose and its start time,
 * waits, then commits it. Each read of currentPointList interpolates the four corners from the
 * current pose's outline toward the next one. Each outline starts from a fixed normalized
 * rectangle; CardRotator tilts it for directional types, then it is scaled and moved onto the box
 * given by cardInfo.initialPoints. Callbacks report an arrow when a turn starts and the finished
 * transition after a further wait.
 */
package com.solsato.lib.ocr.plugin.antispoofing

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF

import com.solsato.lib.ocr.utils.CARD_SCALE
import com.solsato.lib.ocr.utils.ICardScopeViewInfo
import com.solsato.lib.ocr.utils.IOCRCardScope
import com.solsato.lib.ocr.utils.RATIO_TW_ID_CARD

import kotlinx.coroutines.delay

/**
 * Fixed divisor for the progress ratio in currentPointList, whatever milliseconds turnTo was
 * given.
 */
private const val ROTATE_DURATION = 2000L

/**
 * Extra wait after a turn is committed, before onRotated fires.
 */
private const val STATE_DURATION = 1000L

class CardRotateUseCase : IOCRCardScope {

    private val rotateCase = CardRotator()
    /**
     * Has no points and zero size; reset restores it. getStepPointList reads points 0 and 2, so
     * only None, or Normal toward Normal, can be shown while this is active.
     */
    private val DEFAULT_SCOPE_VIEW_INFO = object : ICardScopeViewInfo {

        override val initialPoints: List<PointF> = emptyList()

        override fun start() {}

        override fun stop() {}

        override val scopeCardRatio: Double
            get() = RATIO_TW_ID_CARD

        override val viewWidth: Int
            get() = 0

        override val viewHeight: Int
            get() = 0

    }

    private var prevRotateType: RotateType = RotateType.None
    var currentRotateType: RotateType = RotateType.None
    /**
     * Starts at Normal, so with current None the getter returns initialPoints until a turn begins.
     */
    private var nextRotateType: RotateType = RotateType.Normal
    /**
     * Zero means no turn has started, and currentPointList then treats the animation as finished.
     */
    private var animateStartedTime = 0L
    override var originalRoi = floatArrayOf()
        private set

    // Card outline in normalized coordinates, half height = card aspect ratio
    private val originalRect = RectF(-1f, -0.63529414f, 1f, 0.63529414f)

    var onRotated: (from: RotateType, current: RotateType) -> Unit = { _, _ -> }
    /**
     * Direction is -1 for Left/Top and 1 for Right/Bottom; this class only sends rate 0 and
     * visible true.
     */
    var onLeftRight: (rate: Float, direct: Int, visible: Boolean) -> Unit = { _, _, _ -> }
    var onTopBottom: (rate: Float, direct: Int, visible: Boolean) -> Unit = { _, _, _ -> }

    private var rotating = false


    /**
     * Clockwise from top-left, the same order as getRotatePointList, so getAnimationPoint pairs
     * matching corners by index.
     */
    private fun getOriginList(): List<PointF> {
        val topLeft = PointF(originalRect.left, originalRect.top)
        val topRight = PointF(originalRect.right, originalRect.top)
        val bottomRight = PointF(originalRect.right, originalRect.bottom)
        val bottomLeft = PointF(originalRect.left, originalRect.bottom)
        return listOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    private fun checkArrowDisplayEvent() {
        // None and Normal show no arrow.
        when (nextRotateType) {
            RotateType.Left -> onLeftRight(0f, -1, true)
            RotateType.Right -> onLeftRight(0f, 1, true)
            RotateType.Top -> onTopBottom(0f, -1, true)
            RotateType.Bottom -> onTopBottom(0f, 1, true)
            else -> {}
        }
    }

    /**
     * Next type and start time are set before the wait so currentPointList animates toward
     * rotateType during it. The current type switches only after the wait, and onRotated fires one
     * STATE_DURATION later, when rotating is already false.
     */
    suspend fun turnTo(rotateType: RotateType, milliseconds: Long = ROTATE_DURATION) {
        rotating = true
        nextRotateType = rotateType
        animateStartedTime = System.currentTimeMillis()
        checkArrowDisplayEvent()
        delay(milliseconds)
        prevRotateType = currentRotateType
        currentRotateType = rotateType
        rotating = false
        delay(STATE_DURATION)
        onRotated(prevRotateType, currentRotateType)
        println(currentRotateType)
    }

    private fun getStepPointList(step: RotateType): List<PointF> {
        // Corners 0 and 2 of initialPoints are taken as the box's top-left and bottom-right.
        val targetRect = with(cardInfo.initialPoints) {
            RectF(this[0].x, this[0].y, this[2].x, this[2].y)
        }
        val cardPointList =
            if (step == RotateType.None || step == RotateType.Normal) {
                getPointList(getOriginList())
            } else {
                getRotatePointList(originalRect, 30.0, step)
            }
        return offsetNewCardPointList(originalRect, targetRect, cardPointList, step)
    }

    private fun offsetNewCardPointList(
        originalRect: RectF,
        targetRect: RectF,
        list: List<Point>,
        step: RotateType,
    ): List<PointF> {
        // Every type except Normal, None included, is shrunk or grown further by CARD_SCALE.
        // originalRect is centred at (0,0), so the offset is the target's centre. Example: target
        // (100,200)-(600,520) gives Normal scale 500/2 = 250 and offset (350, 360).
        val scale = if (step == RotateType.Normal) targetRect.width() / originalRect.width()
        else targetRect.width() * CARD_SCALE / originalRect.width()
        val offsetX = targetRect.centerX() - originalRect.centerX()
        val offsetY = targetRect.centerY() - originalRect.centerY()
        return getPointFList(rotateCase.offset(scale, offsetX, offsetY, list))
    }

    private fun getRotatePointList(originalRect: RectF, degree: Double, step: RotateType): List<Point> {
        // Each corner gets a third coordinate of 0.0 before rotation.
        val topLeft = rotateCase.getRotatePoint(Point(originalRect.left.toDouble(), originalRect.top.toDouble(), 0.0), degree, step)
        val topRight = rotateCase.getRotatePoint(Point(originalRect.right.toDouble(), originalRect.top.toDouble(), 0.0), degree, step)
        val bottomRight = rotateCase.getRotatePoint(Point(originalRect.right.toDouble(), originalRect.bottom.toDouble(), 0.0), degree, step)
        val bottomLeft = rotateCase.getRotatePoint(Point(originalRect.left.toDouble(), originalRect.bottom.toDouble(), 0.0), degree, step)
        return listOf(topLeft, topRight, bottomRight, bottomLeft)
    }

    private fun getAnimationPoint(
        fromPointList: List<PointF>,
        targetPointList: List<PointF>,
        ratio: Float,
    ): List<PointF> {
        // 10 is only the starting capacity; exactly four points are added.
        val result = ArrayList<PointF>(10)
        (0 until 4).forEach { index ->
            val startPoint = fromPointList[index]
            val targetPoint = targetPointList[index]
            val offsetX = targetPoint.x - startPoint.x
            val offsetY = targetPoint.y - startPoint.y
            // Linear interpolation: x moving from 100 to 300 at ratio 0.25 gives 150.
            result.add(PointF(startPoint.x + offsetX * ratio, startPoint.y + offsetY * ratio))
        }
        return result
    }

    override fun initOriginalCard(originRoi: FloatArray) {
        originalRoi = originRoi
    }

    override fun reset() {
        // Only cardInfo is restored; rotation types and timing are kept.
        cardInfo = DEFAULT_SCOPE_VIEW_INFO
    }

    override var cardInfo: ICardScopeViewInfo = DEFAULT_SCOPE_VIEW_INFO
    override var scopeColor: Int = Color.WHITE


    override val currentPointList: List<PointF>
        get() {
            // && binds tighter than ||, so the static case is current None, or current and next
            // both Normal; current Normal with next Left animates.
            return if (currentRotateType == RotateType.None || currentRotateType == RotateType.Normal && nextRotateType == RotateType.Normal) {
                cardInfo.initialPoints
            } else {
                // Example: 500 ms after turnTo started, 500/2000 gives 0.25. The ratio is clamped
                // to 1 after 2000 ms or when no turn has started.
                var ratio = ((System.currentTimeMillis() - animateStartedTime) / ROTATE_DURATION.toDouble()).toFloat()
                if (ratio > 1 || animateStartedTime == 0L) ratio = 1f
                // Both outlines are rebuilt on every read from the current cardInfo. Once a turn
                // is committed, current equals next, so the outline holds the new pose.
                val startPoint = getStepPointList(currentRotateType)
                val endPoint = getStepPointList(nextRotateType)
                getAnimationPoint(startPoint, endPoint, ratio)
            }
        }

    /**
     * True from the start of turnTo until its first wait ends, not during STATE_DURATION.
     */
    val isRotating: Boolean
        get() = rotating

}
