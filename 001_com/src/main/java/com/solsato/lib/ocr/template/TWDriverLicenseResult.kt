/*
 * Reads Taiwan driver-license fields from an OCRResult by enum entry, with an empty string for
 * missing keys. Both dateOfIssue and issue read "dateOfIssue", so they return the same value.
 */
package com.solsato.lib.ocr.template

class TWDriverLicenseResult(val result: OCRResult) {

    fun get(type: DataType) = result.data[type.key] ?: ""

    enum class DataType(val key: String){
        fullName("name"),
        gender("gender"),
        idNumber("idNumber"),
        licenseNo("licenseNo"),
        birth("dateOfBirth"),
        dateOfIssue("dateOfIssue"),
        address("address"),
        expiry("expiry"),
        issue("dateOfIssue"),
        controlNo("controlNo"),
        type("type"),
        condition("condition"),
        nationality("nationality")
    }
}
