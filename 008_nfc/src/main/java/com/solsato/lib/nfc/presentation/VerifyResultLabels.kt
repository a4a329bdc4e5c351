/*
 * Provides four read-only lookup tables that turn a document template's field key string into the
 * Android string resource ID used as that field's label. Each table is keyed by the key of one
 * template's DataType entries. A caller holding a field key and the matching table gets the label
 * with a plain map lookup, and a key absent from the table returns null from get rather than a
 * default. The tables share no state and are built once when the object is first accessed, so no
 * call order is needed.
 */
package com.solsato.lib.nfc.presentation

import com.solsato.lib.ui.R
import com.solsato.nfc.sdk.plugin.jp.resident.data.JpResidentTemplate
import com.solsato.sdk.nfc.plugin.jp.driverlicense.data.JpDriverLicenseTemplate
import com.solsato.sdk.nfc.plugin.jp.myna.JpMyNumberCardTemplate
import com.solsato.sdk.nfc.plugin.passport.model.PassportTemplate

// Maps each document's data field key to the string resource used as its label on the verify result screen.
internal object VerifyResultLabels {
    /**
     * Thirteen entries. Iteration follows the order written here because mapOf keeps insertion
     * order, so any code that walks this map to list rows shows them in this order. ChineseName
     * and the two identifier parts get three separate labels (name, surname and given name), while
     * PersonalNumber uses the idName resource.
     */
    val passportLabels: Map<String, Int> = mapOf(
        PassportTemplate.DataType.DocumentCode.key to R.string.sdk_ocr_verify_result_documentType,
        PassportTemplate.DataType.IssuingState.key to R.string.sdk_ocr_verify_result_country,
        PassportTemplate.DataType.DocumentNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
        PassportTemplate.DataType.ChineseName.key to R.string.sdk_ocr_verify_result_name,
        PassportTemplate.DataType.PrimaryIdentifier.key to R.string.sdk_ocr_verify_result_surname,
        PassportTemplate.DataType.SecondaryIdentifier.key to R.string.sdk_ocr_verify_result_givenName,
        PassportTemplate.DataType.PersonalNumber.key to R.string.sdk_ocr_verify_result_idName,
        PassportTemplate.DataType.Nationality.key to R.string.sdk_ocr_verify_result_nationality,
        PassportTemplate.DataType.Gender.key to R.string.sdk_ocr_verify_result_gender,
        PassportTemplate.DataType.DateOfBirth.key to R.string.sdk_ocr_verify_result_birthDate,
        PassportTemplate.DataType.PlaceOfBirth.key to R.string.sdk_ocr_verify_result_placeOfBirth,
        PassportTemplate.DataType.DateOfIssue.key to R.string.sdk_ocr_verify_result_dateOfIssue,
        PassportTemplate.DataType.DateOfExpiry.key to R.string.sdk_ocr_verify_result_expiryDate,
    )

    /**
     * Six entries. DateOfBirth points at sdk_ocr_verify_result_dateOfBirth, which is a different
     * resource from the birthDate one used by the passport, driver licence and resident card
     * tables. Editing one of those two strings therefore leaves the other label unchanged.
     */
    val jpMyNumberCardLabels: Map<String, Int> = mapOf(
        JpMyNumberCardTemplate.DataType.IdNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
        JpMyNumberCardTemplate.DataType.Name.key to R.string.sdk_ocr_verify_result_name,
        JpMyNumberCardTemplate.DataType.Address.key to R.string.sdk_ocr_verify_result_address,
        JpMyNumberCardTemplate.DataType.DateOfBirth.key to R.string.sdk_ocr_verify_result_dateOfBirth,
        JpMyNumberCardTemplate.DataType.Gender.key to R.string.sdk_ocr_verify_result_gender,
        JpMyNumberCardTemplate.DataType.ExpiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
    )

    /**
     * Many keys share one label here. Four keys map to name, four to condition and three to
     * idNumber, while issueType, issueDate, expiryDate, address and licenseNumber each serve two
     * keys. Because of this, the map cannot be inverted from resource ID back to key, and a screen
     * listing these fields can show the same label on several rows. If two DataType values ever
     * returned the same key string, mapOf would keep only the later pair.
     */
    val jpDriverLicenseLabels: Map<String, Int> = mapOf(
        JpDriverLicenseTemplate.DataType.IssuerVersion.key to R.string.sdk_ocr_verify_result_issueType,
        JpDriverLicenseTemplate.DataType.IssuerIssueDate.key to R.string.sdk_ocr_verify_result_issueDate,
        JpDriverLicenseTemplate.DataType.IssuerExpiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
        JpDriverLicenseTemplate.DataType.PreIssuerManufacturerId.key to R.string.sdk_ocr_verify_result_idNumber,
        JpDriverLicenseTemplate.DataType.PreIssuerCryptoFunctionId.key to R.string.sdk_ocr_verify_result_idNumber,
        JpDriverLicenseTemplate.DataType.YearCode.key to R.string.sdk_ocr_verify_result_idNumber,
        JpDriverLicenseTemplate.DataType.Name.key to R.string.sdk_ocr_verify_result_name,
        JpDriverLicenseTemplate.DataType.KanaName.key to R.string.sdk_ocr_verify_result_name,
        JpDriverLicenseTemplate.DataType.CommonName.key to R.string.sdk_ocr_verify_result_name,
        JpDriverLicenseTemplate.DataType.UniformName.key to R.string.sdk_ocr_verify_result_name,
        JpDriverLicenseTemplate.DataType.BirthDate.key to R.string.sdk_ocr_verify_result_birthDate,
        JpDriverLicenseTemplate.DataType.Address.key to R.string.sdk_ocr_verify_result_address,
        JpDriverLicenseTemplate.DataType.IssueDate.key to R.string.sdk_ocr_verify_result_issueDate,
        JpDriverLicenseTemplate.DataType.ReferenceNumber.key to R.string.sdk_ocr_verify_result_licenseNumber,
        JpDriverLicenseTemplate.DataType.Color.key to R.string.sdk_ocr_verify_result_type,
        JpDriverLicenseTemplate.DataType.ExpiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
        JpDriverLicenseTemplate.DataType.Condition1.key to R.string.sdk_ocr_verify_result_condition,
        JpDriverLicenseTemplate.DataType.Condition2.key to R.string.sdk_ocr_verify_result_condition,
        JpDriverLicenseTemplate.DataType.Condition3.key to R.string.sdk_ocr_verify_result_condition,
        JpDriverLicenseTemplate.DataType.Condition4.key to R.string.sdk_ocr_verify_result_condition,
        JpDriverLicenseTemplate.DataType.IssuingAuthority.key to R.string.sdk_ocr_verify_result_issueType,
        JpDriverLicenseTemplate.DataType.DocumentNumber.key to R.string.sdk_ocr_verify_result_licenseNumber,
        JpDriverLicenseTemplate.DataType.HomeAddress.key to R.string.sdk_ocr_verify_result_address,
    )

    /**
     * Seventeen entries. The first eleven reuse the shared sdk_ocr labels, and PeriodOfStay shares
     * expiryDate with ExpiryDate. The last six point to resident-card resources under the sdk_nfc
     * prefix that no other table here uses. Those resources must exist in the com.solsato.lib.ui R
     * class, or this file will not compile.
     */
    val jpResidentCardLabels: Map<String, Int> = mapOf(
        JpResidentTemplate.DataType.Address.key to R.string.sdk_ocr_verify_result_address,
        JpResidentTemplate.DataType.DateOfBirth.key to R.string.sdk_ocr_verify_result_birthDate,
        JpResidentTemplate.DataType.DateOfIssue.key to R.string.sdk_ocr_verify_result_issueDate,
        JpResidentTemplate.DataType.DocumentNumber.key to R.string.sdk_ocr_verify_result_documentNumber,
        JpResidentTemplate.DataType.ExpiryDate.key to R.string.sdk_ocr_verify_result_expiryDate,
        JpResidentTemplate.DataType.Gender.key to R.string.sdk_ocr_verify_result_gender,
        JpResidentTemplate.DataType.Name.key to R.string.sdk_ocr_verify_result_name,
        JpResidentTemplate.DataType.Nationality.key to R.string.sdk_ocr_verify_result_nationality,
        JpResidentTemplate.DataType.PeriodOfStay.key to R.string.sdk_ocr_verify_result_expiryDate,
        JpResidentTemplate.DataType.RestrictionEmployment.key to R.string.sdk_ocr_verify_result_issueType,
        JpResidentTemplate.DataType.VisaStatus.key to R.string.sdk_ocr_verify_result_condition,
        JpResidentTemplate.DataType.DF2EF01D2Data.key to R.string.sdk_nfc_verify_result_jpn_residentCard_reviseDate,
        JpResidentTemplate.DataType.DF2EF01D3Data.key to R.string.sdk_nfc_verify_result_jpn_residentCard_municipalCode,
        JpResidentTemplate.DataType.DF2EF01D4Data.key to R.string.sdk_nfc_verify_result_jpn_residentCard_addressBack,
        JpResidentTemplate.DataType.DF2EF02D5Data.key to R.string.sdk_nfc_verify_result_jpn_residentCard_permissionAll,
        JpResidentTemplate.DataType.DF2EF03D6Data.key to R.string.sdk_nfc_verify_result_jpn_residentCard_permissionSeparate,
        JpResidentTemplate.DataType.DF2EF04D7Data.key to R.string.sdk_nfc_verify_result_jpn_residentCard_renewalStatus,
    )
}
