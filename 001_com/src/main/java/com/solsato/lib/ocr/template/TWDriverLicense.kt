/*
 * Describes the Taiwan driver license as a two-sided Card whose OCR request follows the scan side.
 */
package com.solsato.lib.ocr.template

class TWDriverLicense: Card(true) {
    override val countryCode: String
        get() = "TWN"

    override fun getCardType(side: Card.ScanSide): Card.OCRRequestType {
        return if (side == Card.ScanSide.Front) {
            Card.OCRRequestType.TWN_DriverLicense_Front
        } else {
            Card.OCRRequestType.TWN_DriverLicense_Back
        }
    }

    override val cardRoi: FloatArray
        get() = floatArrayOf(.1f, .345f, .9f, .345f, .9f, .6545f, .1f, .6545f)

    /**
     * Written with a double literal so that the division is not integer division, which would give
     * 0. 12.0 / 17 is about 0.7059.
     */
    override val ratio: Double
        get() = 12.0 / 17

    companion object {
        private const val countryCode = "TWN"
    }
}
