/*
 * Reads Taiwan ID fields from an OCRResult by enum entry. For gender and idNumber it first looks
 * at a barcode id stored under RESULT_MAP_BARCODE_ID and falls back to the OCR key. Every other
 * field, like any absent key, reads the plain map with an empty string as the default.
 */
package com.solsato.lib.ocr.template

class TWIDResult(val result: OCRResult) {
    companion object{
        internal val RESULT_MAP_BARCODE_ID = "RESULT_MAP_BARCODE_ID"
    }

    fun get(type: DataType): String {
        when (type) {
            DataType.gender -> {
                val barcodeId = result.data[RESULT_MAP_BARCODE_ID]
                // Uses the id's second character, so "A123456789" gives male and "B234567890"
                // gives female. Any other character, or an id shorter than two characters, falls
                // through to the OCR gender.
                val second = barcodeId?.getOrNull(1) ?: ""
                if (second == '1') {
                    return "male"
                } else if (second == '2') {
                    return "female"
                }

                return result.data[type.key] ?: ""
            }

            DataType.idNumber -> {
                val barcodeId = result.data[RESULT_MAP_BARCODE_ID]

                // A null or empty barcode id falls back to the OCR idNumber. Otherwise the barcode
                // value is returned as it is.
                if (barcodeId?.isNotEmpty() == true) {
                    return barcodeId
                } else {
                    return result.data[type.key] ?: ""
                }
            }

            else -> return result.data[type.key] ?: ""
        }
    }

    enum class DataType(val key: String){
        fullName("name"),
        birthDate("dateOfBirth"),
        gender("gender"),
        idNumber("idNumber"),
        issueDate("dateOfIssue"),
        issueCity("issueCity"),
        issueReason("issueReason"),
        father("father"),
        mother("mother"),
        spouse("spouse"),
        militaryService("militaryService"),
        placeOfBirth("placeOfBirth"),
        address("address"),
        serialNumber("serialNumber"),
        nationality("nationality"),
    }
}
