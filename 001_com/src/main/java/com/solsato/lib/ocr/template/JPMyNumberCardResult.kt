/*
 * Reads My Number card fields from an OCRResult's data map, letting the barcode entry take
 * precedence over the text for gender and card number.
 */
package com.solsato.lib.ocr.template

class JPMyNumberCardResult(
    val result: OCRResult
) {
    enum class DataType(val key: String) {
        fullName("name"),
        address("address"),
        gender("gender"),
        dateOfBirth("dateOfBirth"),
        expiryDate("expiryDate"),
        addressUpdated("addressUpdated"),
        cardNumber("idNumber"),
        nationality("nationality"),
        issuingOrganization("issuingOrganization"),
        security("security"),
        age("age"),
        documentType("documentType"),
        issueCountry("issueCountry")
    }
    companion object {
        /**
         * Result-map key for the barcode value.
         */
        const val RESULT_MAP_BARCODE_ID = "RESULT_MAP_BARCODE_ID"
    }

    fun get(type: DataType): String {
        return when (type) {
            // The second barcode character decides: a barcode whose second character is 1 gives
            // male. A barcode that is absent or shorter than two characters gives "", which
            // matches neither Char branch and falls back to the text gender key.
            DataType.gender -> {
                // gender normalization from the barcode's second character
                when (result.data[RESULT_MAP_BARCODE_ID]?.getOrNull(1) ?: "") {
                    '1' -> "male"
                    '2' -> "female"
                    else -> result.data[type.key] ?: ""
                }
            }
            // An empty or missing barcode falls back to the idNumber text, then to "".
            DataType.cardNumber -> {
                // prefer barcode than text
                result.data[RESULT_MAP_BARCODE_ID]?.takeIf {
                    it.isNotEmpty() }
                    ?: result.data[type.key] ?: ""
            }
            else -> result.data[type.key] ?: ""
        }

    }
}
