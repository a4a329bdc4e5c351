package com.solsato.lib.ocr.utils

import android.graphics.PointF

/**
 * Wrapper view info
 */
interface ICardScopeViewInfo {
    fun start()
    fun stop()
    val viewWidth: Int
    val viewHeight: Int
    val scopeCardRatio: Double
    /**
     * The outline's corners on the view, clockwise from the top left.
     */
    val initialPoints: List<PointF>
}
