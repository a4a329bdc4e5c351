package com.solsato.lib.ocr.template

class TwHealthResult(val result :OCRResult) {

    /**
     * A missing key returns an empty string; a non-string value makes the cast throw.
     */
    fun get(type : DataType) : String {
        var value = result.data[type.key] as String?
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
