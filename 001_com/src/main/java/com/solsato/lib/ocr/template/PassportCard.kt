/*
 * Describes a passport as a single-sided Card: every side requests Passport OCR, with a fixed
 * guide region, aspect ratio and empty country code.
 */
package com.solsato.lib.ocr.template

class PassportCard: Card() {
    override fun getCardType(side: Card.ScanSide): Card.OCRRequestType {
        return Card.OCRRequestType.Passport
    }

    override val cardRoi: FloatArray
        get() = floatArrayOf(.07f, .33f, .93f, .33f, .93f, .67f, .07f, .67f)
    override val ratio: Double
        get() = 0.7016129032258064

    override val countryCode: String
        get() = ""
}
