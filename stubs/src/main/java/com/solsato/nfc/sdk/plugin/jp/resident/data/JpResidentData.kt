// Stand-in for the maker's NFC kit: the Japanese residence card reader's result and field keys.
package com.solsato.nfc.sdk.plugin.jp.resident.data

import com.solsato.sdk.nfc.data.NfcDataResult

/**
 * A residence card read: fields under the DataType keys below, and the face photo as Base64.
 */
class JpResidentResult(info: Map<String, String>?, photoBitmapBase64: String?) :
    NfcDataResult(info, photoBitmapBase64)

object JpResidentTemplate {
    enum class DataType(val key: String) {
        Address("address"),
        DateOfBirth("dateOfBirth"),
        DateOfIssue("dateOfIssue"),
        DocumentNumber("documentNumber"),
        ExpiryDate("expiryDate"),
        Gender("gender"),
        Name("name"),
        Nationality("nationality"),
        PeriodOfStay("periodOfStay"),
        RestrictionEmployment("restrictionEmployment"),
        VisaStatus("visaStatus"),
        DF2EF01D2Data("df2ef01d2"),
        DF2EF01D3Data("df2ef01d3"),
        DF2EF01D4Data("df2ef01d4"),
        DF2EF02D5Data("df2ef02"),
        DF2EF03D6Data("df2ef03"),
        DF2EF04D7Data("df2ef04"),
    }
}
