/*
 * Wraps an OCRResult so that passport fields are read by enum entry rather than by raw key, and
 * get returns an empty string when a key is absent. Some keys differ from their entry names: sex
 * reads "gender", and optionalDataCheckDigit reads "optionaldataCheckDigit" with a lowercase d.
 */
package com.solsato.lib.ocr.template

class PassportResult(val result: OCRResult) {
    fun get(type: DataType) = result.data[type.key] ?: ""

    enum class DataType(val key: String){
        birthDate("birthDate"),
        country("country"),
        documentNumber("documentNumber"),
        documentType("documentType"),
        expiryDate("expiryDate"),
        givenName("givenName"),
        nationality("nationality"),
        optionalData("optionalData"),
        sex("gender"),
        surname("surname"),
        personalNumber("personalNumber"),
        documentNumberCheckDigit("documentNumberCheckDigit"),
        birthDateCheckDigit("birthDateCheckDigit"),
        expiryDateCheckDigit("expiryDateCheckDigit"),
        optionalDataCheckDigit("optionaldataCheckDigit"),
        overallCheckDigit("overallCheckDigit"),
    }
}
