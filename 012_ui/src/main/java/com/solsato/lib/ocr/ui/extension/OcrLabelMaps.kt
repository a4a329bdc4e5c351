/*
 * Holds fixed lookup tables that turn field keys from the OCR template result types into Android
 * string resource ids for display labels, plus one table for gender values. Each document type has
 * its own map, keyed by the `key` of its `DataType` entries. A caller picks the map that matches
 * the result type, looks up each field key and resolves the Int through Android resources to get
 * the localized label. The maps are read-only and built once, when the object is first accessed. A
 * key that is not in a map gives null from `get`, so callers need their own fallback for fields
 * not listed.
 */
package com.solsato.lib.ocr.ui.extension

import com.solsato.lib.ocr.template.JPDriverLicenseResult
import com.solsato.lib.ocr.template.JPMyNumberCardResult
import com.solsato.lib.ocr.template.JPResidentCardResult
import com.solsato.lib.ocr.template.PassportResult
import com.solsato.lib.ocr.template.ResidentCardResult
import com.solsato.lib.ocr.template.TWDriverLicenseResult
import com.solsato.lib.ocr.template.TWIDResult
import com.solsato.lib.ocr.template.TwHealthResult
import com.solsato.lib.ui.R

/**
 * Every map here is built with `mapOf`, which keeps entries in the order written, so iterating a
 * map yields labels in that order. If two keys compare equal, the later pair silently replaces the
 * earlier one.
 */
object OcrLabelMaps {
    /**
     * Translates a recognized gender value, not a field key, into a label. The full word and the
     * single-letter code point to the same resource, so "M" and "male" both show the male label.
     * Lookup is case-sensitive, so a value such as "Male" or "m" finds no entry and returns null.
     */
    val genderLabels: Map<String, Int> = mapOf(
        "male" to R.string.sdk_ocr_verify_result_male,
        "female" to R.string.sdk_ocr_verify_result_female,
        "M" to R.string.sdk_ocr_verify_result_male,
        "F" to R.string.sdk_ocr_verify_result_female,
    )

    /**
     * Taiwan ID card fields. `issueReason` is shown with the issueType label. `birthDate` uses the
     * birthDate resource, which is a different resource from the dateOfBirth one used by the
     * driver license maps.
     */
    val twIdLabels: Map<String, Int> = mapOf(
        TWIDResult.DataType.fullName.key to R.string.sdk_ocr_verify_result_name,
        TWIDResult.DataType.gender.key to R.string.sdk_ocr_verify_result_gender,
        TWIDResult.DataType.birthDate.key to R.string.sdk_ocr_verify_result_birthDate,
        TWIDResult.DataType.idNumber.key to R.string.sdk_ocr_verify_result_idNumber,
        TWIDResult.DataType.issueDate.key to R.string.sdk_ocr_verify_result_issueDate,
        TWIDResult.DataType.issueCity.key to R.string.sdk_ocr_verify_result_issueCity,
        TWIDResult.DataType.issueReason.key to R.string.sdk_ocr_verify_result_issueType,
        TWIDResult.DataType.father.key to R.string.sdk_ocr_verify_result_father,
        TWIDResult.DataType.mother.key to R.string.sdk_ocr_verify_result_mother,
        TWIDResult.DataType.spouse.key to R.string.sdk_ocr_verify_result_spouse,
        TWIDResult.DataType.militaryService.key to R.string.sdk_ocr_verify_result_militaryService,
        TWIDResult.DataType.placeOfBirth.key to R.string.sdk_ocr_verify_result_placeOfBirth,
        TWIDResult.DataType.nationality.key to R.string.sdk_ocr_verify_result_nationality,
        TWIDResult.DataType.serialNumber.key to R.string.sdk_ocr_verify_result_serialNumber,
        TWIDResult.DataType.address.key to R.string.sdk_ocr_verify_result_address,
    )

    /**
     * Besides the card's own fields, this map also covers age, documentType and issueCountry,
     * which share their label resources with jpDriverLicenseLabels. Name, address and gender reuse
     * resources shared by most maps here, so editing one of those strings changes the label for
     * every document type.
     */
    val jpMyNumberCardLabels: Map<String, Int> = mapOf(
        JPMyNumberCardResult.DataType.fullName.key to R.string.sdk_ocr_verify_result_name,
        JPMyNumberCardResult.DataType.address.key to R.string.sdk_ocr_verify_result_address,
        JPMyNumberCardResult.DataType.gender.key to R.string.sdk_ocr_verify_result_gender,
        JPMyNumberCardResult.DataType.dateOfBirth.key to R.string.sdk_ocr_verify_result_dateOfBirth,
        JPMyNumberCardResult.DataType.expiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
        JPMyNumberCardResult.DataType.issuingOrganization.key to R.string.sdk_ocr_verify_result_issuingOrganization,
        JPMyNumberCardResult.DataType.addressUpdated.key to R.string.sdk_ocr_verify_result_addressUpdated,
        JPMyNumberCardResult.DataType.cardNumber.key to R.string.sdk_ocr_verify_result_cardNumber,
        JPMyNumberCardResult.DataType.security.key to R.string.sdk_ocr_verify_result_security,
        JPMyNumberCardResult.DataType.age.key to R.string.sdk_ocr_verify_result_age,
        JPMyNumberCardResult.DataType.documentType.key to R.string.sdk_ocr_verify_result_documentType,
        JPMyNumberCardResult.DataType.issueCountry.key to R.string.sdk_ocr_verify_result_issueCountry,
    )

    /**
     * In the Taiwan driver license map, the `idNumber` key is labelled with licenseNumber rather
     * than idNumber. `birth` uses dateOfBirth, and `expiry` uses the expiry resource rather than
     * expiryDate. Making these match the Taiwan ID map would change the text shown for this
     * document.
     */
    val twDriverLicenseLabels: Map<String, Int> = mapOf(
        TWDriverLicenseResult.DataType.fullName.key to R.string.sdk_ocr_verify_result_name,
        TWDriverLicenseResult.DataType.gender.key to R.string.sdk_ocr_verify_result_gender,
        TWDriverLicenseResult.DataType.birth.key to R.string.sdk_ocr_verify_result_dateOfBirth,
        TWDriverLicenseResult.DataType.idNumber.key to R.string.sdk_ocr_verify_result_licenseNumber,
        TWDriverLicenseResult.DataType.issue.key to R.string.sdk_ocr_verify_result_issueDate,
        TWDriverLicenseResult.DataType.expiry.key to R.string.sdk_ocr_verify_result_expiry,
        TWDriverLicenseResult.DataType.controlNo.key to R.string.sdk_ocr_verify_result_controlNo,
        TWDriverLicenseResult.DataType.type.key to R.string.sdk_ocr_verify_result_type,
        TWDriverLicenseResult.DataType.condition.key to R.string.sdk_ocr_verify_result_condition,
        TWDriverLicenseResult.DataType.nationality.key to R.string.sdk_ocr_verify_result_nationality,
        TWDriverLicenseResult.DataType.address.key to R.string.sdk_ocr_verify_result_address,
    )

    /**
     * Japanese driver license fields. `dateOfIssue` uses its own dateOfIssue resource, unlike the
     * issueDate label used by the Taiwan maps. The same dateOfIssue resource is also used by
     * jpResidentCardLabels.
     */
    val jpDriverLicenseLabels: Map<String, Int> = mapOf(
        JPDriverLicenseResult.DataType.fullName.key to R.string.sdk_ocr_verify_result_name,
        JPDriverLicenseResult.DataType.dateOfBirth.key to R.string.sdk_ocr_verify_result_dateOfBirth,
        JPDriverLicenseResult.DataType.address.key to R.string.sdk_ocr_verify_result_address,
        JPDriverLicenseResult.DataType.dateOfIssue.key to R.string.sdk_ocr_verify_result_dateOfIssue,
        JPDriverLicenseResult.DataType.expiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
        JPDriverLicenseResult.DataType.conditions.key to R.string.sdk_ocr_verify_result_conditions,
        JPDriverLicenseResult.DataType.goodDriver.key to R.string.sdk_ocr_verify_result_goodDriver,
        JPDriverLicenseResult.DataType.gender.key to R.string.sdk_ocr_verify_result_gender,
        JPDriverLicenseResult.DataType.documentNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
        JPDriverLicenseResult.DataType.remarks.key to R.string.sdk_ocr_verify_result_remarks,
        JPDriverLicenseResult.DataType.age.key to R.string.sdk_ocr_verify_result_age,
        JPDriverLicenseResult.DataType.documentType.key to R.string.sdk_ocr_verify_result_documentType,
        JPDriverLicenseResult.DataType.issueCountry.key to R.string.sdk_ocr_verify_result_issueCountry,
    )

    /**
     * Only four health card fields have labels. Any other key looked up in this map returns null.
     */
    val twHealthLabels: Map<String, Int> = mapOf(
        TwHealthResult.DataType.fullName.key to R.string.sdk_ocr_verify_result_name,
        TwHealthResult.DataType.idNumber.key to R.string.sdk_ocr_verify_result_idNumber,
        TwHealthResult.DataType.birthDate.key to R.string.sdk_ocr_verify_result_birthDate,
        TwHealthResult.DataType.documentNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
    )

    /**
     * Passport fields use separate surname and givenName labels instead of a single name label.
     * `personalNumber` is shown with the idNumber label and `sex` with the gender label. Entries
     * appear in the same order as in residentCardLabels.
     */
    val passportLabels: Map<String, Int> = mapOf(
        PassportResult.DataType.country.key to R.string.sdk_ocr_verify_result_country,
        PassportResult.DataType.surname.key to R.string.sdk_ocr_verify_result_surname,
        PassportResult.DataType.givenName.key to R.string.sdk_ocr_verify_result_givenName,
        PassportResult.DataType.documentNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
        PassportResult.DataType.documentType.key to R.string.sdk_ocr_verify_result_documentType,
        PassportResult.DataType.nationality.key to R.string.sdk_ocr_verify_result_nationality,
        PassportResult.DataType.personalNumber.key to R.string.sdk_ocr_verify_result_idNumber,
        PassportResult.DataType.sex.key to R.string.sdk_ocr_verify_result_gender,
        PassportResult.DataType.birthDate.key to R.string.sdk_ocr_verify_result_birthDate,
        PassportResult.DataType.expiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
    )

    /**
     * Matches passportLabels field for field and in the same order, but is keyed by
     * ResidentCardResult.DataType. A label change meant for both documents has to be made in both
     * maps.
     */
    val residentCardLabels: Map<String, Int> = mapOf(
        ResidentCardResult.DataType.country.key to R.string.sdk_ocr_verify_result_country,
        ResidentCardResult.DataType.surname.key to R.string.sdk_ocr_verify_result_surname,
        ResidentCardResult.DataType.givenName.key to R.string.sdk_ocr_verify_result_givenName,
        ResidentCardResult.DataType.documentNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
        ResidentCardResult.DataType.documentType.key to R.string.sdk_ocr_verify_result_documentType,
        ResidentCardResult.DataType.nationality.key to R.string.sdk_ocr_verify_result_nationality,
        ResidentCardResult.DataType.personalNumber.key to R.string.sdk_ocr_verify_result_idNumber,
        ResidentCardResult.DataType.sex.key to R.string.sdk_ocr_verify_result_gender,
        ResidentCardResult.DataType.birthDate.key to R.string.sdk_ocr_verify_result_birthDate,
        ResidentCardResult.DataType.expiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
    )

    /**
     * In the Japanese residence card map, the name field is keyed by `personalName`, not
     * `fullName` as in the other Japanese maps. The residence-specific fields each get their own
     * resource: status, work restrictions, period of stay, permission type, permission date and
     * permission activities.
     */
    val jpResidentCardLabels: Map<String, Int> = mapOf(
        JPResidentCardResult.DataType.documentNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
        JPResidentCardResult.DataType.personalName.key to R.string.sdk_ocr_verify_result_name,
        JPResidentCardResult.DataType.birthDate.key to R.string.sdk_ocr_verify_result_birthDate,
        JPResidentCardResult.DataType.gender.key to R.string.sdk_ocr_verify_result_gender,
        JPResidentCardResult.DataType.nationality.key to R.string.sdk_ocr_verify_result_nationality,
        JPResidentCardResult.DataType.address.key to R.string.sdk_ocr_verify_result_address,
        JPResidentCardResult.DataType.status.key to R.string.sdk_ocr_verify_result_status,
        JPResidentCardResult.DataType.workRestrictions.key to R.string.sdk_ocr_verify_result_workRestrictions,
        JPResidentCardResult.DataType.periodOfStay.key to R.string.sdk_ocr_verify_result_periodOfStay,
        JPResidentCardResult.DataType.permissionType.key to R.string.sdk_ocr_verify_result_permissionType,
        JPResidentCardResult.DataType.permissionDate.key to R.string.sdk_ocr_verify_result_permissionDate,
        JPResidentCardResult.DataType.dateOfIssue.key to R.string.sdk_ocr_verify_result_dateOfIssue,
        JPResidentCardResult.DataType.expiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
        JPResidentCardResult.DataType.addressUpdated.key to R.string.sdk_ocr_verify_result_addressUpdated,
        JPResidentCardResult.DataType.permissionActivities.key to R.string.sdk_ocr_verify_result_permissionActivities,
    )
}
