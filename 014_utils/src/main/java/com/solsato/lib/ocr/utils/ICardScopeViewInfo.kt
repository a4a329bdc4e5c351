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
     * Exposed as a mutable list, so callers can change its contents.
     */
    val initialPoints: MutableList<PointF>
}
