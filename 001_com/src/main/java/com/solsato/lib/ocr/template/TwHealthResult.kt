/*
 * Reads text fields from an OCRResult's data map using each DataType's key.
 */
package com.solsato.lib.ocr.template

class TwHealthResult(val result :OCRResult) {

    /**
     * A missing key returns an empty string.
     */
    fun get(type : DataType) : String {
        val value = result.data[type.key]
        // A value that is not a String also yields an empty string.
        if (value is String) {
            return value
        }
        return ""
    }

    enum class DataType(val key: String) {
        fullName("name"),
        idNumber("idNumber"),
        birthDate("dateOfBirth"),
        documentNumber("documentNumber");
    }
}
