/*
 * Sealed base whose objects each carry two array resource IDs, one for OCR types and one for
 * drawables. The companion builds the normal and fraud groupings on first access.
 */
package com.solsato.lib.ocr.ui.data.model

sealed class Country(
    val ocrTypesArrayRes: Int,
    val ocrDrawablesArrayRes: Int
) {

    companion object {
        val normal by lazy { listOf(
            Taiwan,
            Japan,
            UnitedStates,
            India,
            Malaysia,
            Indonesia,
            HongKong,
            UnitedKingdom,
            Egypt,
            SaudiArabia,
            Netherlands,
            Singapore
        ) }

        val fraud by lazy { listOf(
            TaiwanFraud
        ) }
    }
}
