/*
 * Japanese My Number card template: double-sided, country code JPN, front and back mapped to the
 * JPN_IDCard request types.
 */
package com.solsato.lib.ocr.template

class JPMyNumberCard : Card(isDoubleSide = true) {
    companion object {
        private const val countryCode = "JPN"
    }

    override val countryCode: String
        get() = Companion.countryCode
    override fun getCardType(side: ScanSide) = when (side) {
        ScanSide.Front -> OCRRequestType.JPN_IDCard_Front
        ScanSide.Back -> OCRRequestType.JPN_IDCard_Back
    }

    override val ratio: Double
        get() = 0.6352941176470588
    /**
     * A fresh array on each read; the box runs 0.1 to 0.9 across and 0.36 to 0.64 down, a height
     * of 0.28.
     */
    override val cardRoi: FloatArray
        get() {
            val top = 0.36f
            val bottom = 0.64f
            val left = 0.1f
            val right = 0.9f
            return floatArrayOf(
                left,
                top,
                right,
                top,
                right,
                bottom,
                left,
                bottom
            )
        }
}
