/*
 * Wraps an OCRResult and reads residence card fields from its data map by key.
 */
package com.solsato.lib.ocr.template

class JPResidentCardResult(
    val result: OCRResult
) {
    /**
     * Several names differ from their keys, such as status reading visaStatus and workRestrictions
     * reading restrictionEmployment, so lookups follow the key, not the name.
     */
    enum class DataType(val key: String) {
        documentNumber("documentNumber"),
        personalName("name"),
        birthDate("dateOfBirth"),
        gender("gender"),
        nationality("nationality"),
        address("address"),
        status("visaStatus"),
        workRestrictions("restrictionEmployment"),
        periodOfStay("periodOfStay"),
        permissionType("permissionType"),
        permissionDate("permissionDate"),
        dateOfIssue("dateOfIssue"),
        expiryDate("expiryDate"),
        addressUpdated("addressUpdated"),
        permissionActivities("permissionActivities"),
    }

    /**
     * A missing key gives "".
     */
    fun get(type: DataType): String {
        return result.data[type.key] ?: ""
    }
}
