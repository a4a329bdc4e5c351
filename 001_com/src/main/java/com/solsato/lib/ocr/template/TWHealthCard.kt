/*
 * Describes the Taiwan health card as single-sided: every side requests front health-card OCR, and
 * it shares the Taiwan ID card's ratio constant and vertical guide bounds.
 */
package com.solsato.lib.ocr.template

import com.solsato.lib.ocr.utils.RATIO_TW_ID_CARD

class TWHealthCard: Card() {
    override fun getCardType(side: Card.ScanSide): Card.OCRRequestType {
        return Card.OCRRequestType.TWN_HealthCard_Front
    }

    override val cardRoi: FloatArray
        get() = floatArrayOf(.1f, .360f, .9f, .360f, .9f, .6400f, .1f, .6400f)

    override val ratio: Double
        get() = RATIO_TW_ID_CARD

    override val countryCode: String
        get() = "TWN"
}
