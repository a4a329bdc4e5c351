/*
 * Reads resident-card fields from an OCRResult by enum entry, with an empty string for absent
 * keys. Several entries read differently named keys, for example birthDate reads "dateOfBirth" and
 * personalNumber reads "passportNumber".
 */
package com.solsato.lib.ocr.template

class ResidentCardResult(val result: OCRResult) {
    fun get(type: DataType) = result.data[type.key] ?: ""

    enum class DataType(val key: String){
        birthDate("dateOfBirth"),
        country("country"),
        documentNumber("documentNumber"),
        documentType("documentType"),
        expiryDate("expiryDate"),
        givenName("givenName"),
        nationality("nationality"),
        optionalData("optionalData"),
        sex("gender"),
        surname("surname"),
        personalNumber("passportNumber")
    }
}
