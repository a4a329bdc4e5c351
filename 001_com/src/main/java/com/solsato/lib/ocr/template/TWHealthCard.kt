package com.solsato.lib.ocr.template

class TWHealthCard: Card() {
    /**
     * Only a front request exists; the side argument is ignored.
     */
    override fun getCardType(side: Card.ScanSide): Card.OCRRequestType {
        return Card.OCRRequestType.TWN_HealthCard_Front
    }

    override val cardRoi: FloatArray
        get() = floatArrayOf(.1f, .360f, .9f, .360f, .9f, .6400f, .1f, .6400f)

    override val ratio: Double
        get() = 0.6352941176470588

    override val countryCode: String
        get() = "TWN"
}
