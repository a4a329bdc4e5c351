/*
 * Describes the Taiwan ID card as a two-sided Card whose OCR request follows the scan side.
 */
package com.solsato.lib.ocr.template

import com.solsato.lib.ocr.utils.RATIO_TW_ID_CARD

class TWID: Card(true) {
    override fun getCardType(side: ScanSide): OCRRequestType {
        return if (side == ScanSide.Front) {
            OCRRequestType.TWN_IDCard_Front
        } else {
            OCRRequestType.TWN_IDCard_Back
        }
    }

    /**
     * The guide spans 5% to 95% of the width, wider than the health card's 10% to 90%, over the
     * same vertical band of 0.36 to 0.64.
     */
    override val cardRoi: FloatArray
        get() = floatArrayOf(.05f, .360f, .95f, .360f, .95f, .6400f, .05f, .6400f)

    override val ratio: Double
        get() = RATIO_TW_ID_CARD

    override val countryCode: String
        get() = "TWN"

    companion object {
        private const val countryCode = "TWN"

        /**
         * Names five TWIDResult fields that are read from the front side: name, id number, issue
         * city, issue date and issue reason.
         */
        val FRONT_CHECK_LIST = listOf(
            TWIDResult.DataType.fullName,
            TWIDResult.DataType.idNumber,
            TWIDResult.DataType.issueCity,
            TWIDResult.DataType.issueDate,
            TWIDResult.DataType.issueReason,
        )
    }
}
