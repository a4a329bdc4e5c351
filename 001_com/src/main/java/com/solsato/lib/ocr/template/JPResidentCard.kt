/*
 * Japanese residence card template: double-sided, front and back mapped to the JPN_ResidentCard
 * request types, with an empty country code unlike the JPN-coded templates.
 */
package com.solsato.lib.ocr.template

class JPResidentCard : Card(isDoubleSide = true) {
    override val countryCode: String
        get() = ""
    override fun getCardType(side: ScanSide) = when (side) {
        ScanSide.Front -> OCRRequestType.JPN_ResidentCard_Front
        ScanSide.Back -> OCRRequestType.JPN_ResidentCard_Back
    }

    override val ratio: Double
        get() = 0.7016129032258064
    /**
     * Recomputed on each read; the box runs 0.1 to 0.9 across and 0.346 to 0.6535 down.
     */
    override val cardRoi: FloatArray
        get() {
            val top = 0.346f
            val bottom = 0.6535f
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
