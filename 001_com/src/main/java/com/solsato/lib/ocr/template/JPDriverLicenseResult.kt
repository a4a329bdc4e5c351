/*
 * Wraps an OCRResult and reads driver licence fields from its data map by each DataType's key, so
 * several names such as fullName read a different key.
 */
package com.solsato.lib.ocr.template

class JPDriverLicenseResult(
    val result: OCRResult
) {
    enum class DataType(val key: String) {
        fullName("name"),
        gender("gender"),
        documentNumber("documentNumber"),
        licenseNo("licenseNo"),
        dateOfBirth("dateOfBirth"),
        dateOfIssue("dateOfIssue"),
        address("address"),
        expiryDate("expiryDate"),
        /**
         * Same key as dateOfIssue, so both entries return the same value.
         */
        issue("dateOfIssue"),
        controlNo("controlNo"),
        type("type"),
        /**
         * The map key is singular: condition.
         */
        conditions("condition"),
        nationality("nationality"),
        remarks("remarks"),
        goodDriver("goodDriver"),
        age("age"),
        documentType("documentType"),
        issueCountry("issueCountry"),
    }

    /**
     * A missing key gives "".
     */
    fun get(type: DataType): String {
        return result.data[type.key] ?: ""
    }
}
