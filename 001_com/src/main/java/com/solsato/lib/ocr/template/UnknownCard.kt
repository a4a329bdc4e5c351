package com.solsato.lib.ocr.template

class UnknownCard : Card(true) {

    override val countryCode: String
        get() = "Unknown"

    override fun getCardType(side: ScanSide): OCRRequestType {
        return OCRRequestType.UnknownCard
    }

    /**
     * Height over width, about 0.635; the region below spans 80% of the width and 28% of the
     * height.
     */
    override val ratio: Double
        get() = 540.0/850.0

    override val cardRoi: FloatArray
        // Corner points (x, y) of the card region, clockwise from top-left
        get() = floatArrayOf(
            0.10f, 0.36f,
            0.90f, 0.36f,
            0.90f, 0.64f,
            0.10f, 0.64f
        )
}
