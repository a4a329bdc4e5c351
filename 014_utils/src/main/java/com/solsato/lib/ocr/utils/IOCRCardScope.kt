package com.solsato.lib.ocr.utils

import android.graphics.PointF

/**
 * Card scope view
 */
interface IOCRCardScope {
    var scopeColor: Int
    var cardInfo: ICardScopeViewInfo
    fun getCurrentPointList(): MutableList<PointF>
    /**
     * Counterpart of getOriginalRoi; both carry the region as a raw FloatArray.
     */
    fun initOriginalCard(originRoi: FloatArray)
    fun getOriginalRoi(): FloatArray
    fun reset()
}
