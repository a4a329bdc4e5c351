package com.solsato.lib.ocr.utils

import android.graphics.PointF

/**
 * Card scope view
 */
interface IOCRCardScope {
    var scopeColor: Int
    var cardInfo: ICardScopeViewInfo
    val currentPointList: List<PointF>
    /**
     * Counterpart of originalRoi; both carry the region as a raw FloatArray.
     */
    fun initOriginalCard(originRoi: FloatArray)
    val originalRoi: FloatArray
    fun reset()
}
