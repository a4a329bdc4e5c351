/*
 * Japanese driver licence template: double-sided, country code JPN, front and back mapped to the
 * JPN_DriverLicense request types.
 */
package com.solsato.lib.ocr.template

class JPDriverLicense : Card(isDoubleSide = true) {
    companion object {
        private const val countryCode = "JPN"
    }

    override val countryCode: String
        get() = Companion.countryCode
    override fun getCardType(side: ScanSide) = when (side) {
        ScanSide.Front -> OCRRequestType.JPN_DriverLicense_Front
        ScanSide.Back -> OCRRequestType.JPN_DriverLicense_Back
    }

    override val ratio: Double
        get() = 0.7058823529411765
    /**
     * Built fresh on each read; the box spans 0.8 across (0.1 to 0.9) and 0.3095 down (0.345 to
     * 0.6545).
     */
    override val cardRoi: FloatArray
        get() {
            val top = 0.345f
            val bottom = 0.6545f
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
