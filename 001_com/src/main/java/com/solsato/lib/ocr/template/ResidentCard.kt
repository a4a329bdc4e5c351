/*
 * Describes a two-sided resident card that passes true to the Card constructor, as the other
 * two-sided cards here do, and chooses the front or back resident-card OCR request by side.
 */
package com.solsato.lib.ocr.template

class ResidentCard: Card(true) {
    override fun getCardType(side: Card.ScanSide): Card.OCRRequestType {
        return if (side == Card.ScanSide.Front) {
            Card.OCRRequestType.TWN_ResidentCard_Front
        } else {
            Card.OCRRequestType.TWN_ResidentCard_Back
        }
    }

    override val cardRoi: FloatArray
        get() = floatArrayOf(.1f, .346f, .9f, .346f, .9f, .6535f, .1f, .6535f)

    override val ratio: Double
        get() = 0.7016129032258064

    override val countryCode: String
        get() = ""
}
