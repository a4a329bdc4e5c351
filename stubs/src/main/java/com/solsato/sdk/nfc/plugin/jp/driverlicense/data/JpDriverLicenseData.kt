// Stand-in for the maker's NFC kit: the Japanese driving licence reader's result and field keys.
package com.solsato.sdk.nfc.plugin.jp.driverlicense.data

import com.solsato.sdk.nfc.data.NfcDataResult

/**
 * A driving licence read: fields under JpDriverLicenseTemplate's DataType keys, with the face
 * photo as Base64 also held apart.
 */
class JpDriverLicenseResult(info: Map<String, String>?, photoBitmapBase64: String?) :
    NfcDataResult(info, photoBitmapBase64)

object JpDriverLicenseTemplate {
    enum class DataType(val key: String) {
        IssuerVersion("issuerVersion"),
        IssuerIssueDate("issuerIssueDate"),
        IssuerExpiryDate("issuerExpiryDate"),
        PreIssuerManufacturerId("preIssuerManufacturerId"),
        PreIssuerCryptoFunctionId("preIssuerCryptoFunctionId"),
        YearCode("yearCode"),
        Name("name"),
        KanaName("kanaName"),
        CommonName("commonName"),
        UniformName("uniformName"),
        BirthDate("birthDate"),
        Address("address"),
        IssueDate("issueDate"),
        ReferenceNumber("referenceNumber"),
        Color("color"),
        ExpiryDate("expiryDate"),
        Condition1("condition1"),
        Condition2("condition2"),
        Condition3("condition3"),
        Condition4("condition4"),
        IssuingAuthority("issuingAuthority"),
        DocumentNumber("documentNumber"),
        HomeAddress("homeAddress"),
        MotorcycleLicenseDate("motorcycleLicenseDate"),
        Photo("photo"),
    }
}
