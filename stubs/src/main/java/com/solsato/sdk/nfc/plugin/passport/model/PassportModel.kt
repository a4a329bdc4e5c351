// Stand-in for the maker's NFC kit: the passport reader's input, result and field keys.
package com.solsato.sdk.nfc.plugin.passport.model

import com.solsato.sdk.nfc.data.NfcDataResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The access data printed in the passport's MRZ, which opens its chip. */
class InputInfo(
    val documentNumber: String,
    val dateOfBirth: Date,
    val dateOfExpiry: Date
) {
    /** The reader's input: the number, and the dates as the MRZ writes them (yyMMdd). */
    fun toMap(): Map<String, String> {
        val format = SimpleDateFormat("yyMMdd", Locale.US)
        return mapOf(
            PassportTemplate.DataType.DocumentNumber.key to documentNumber,
            PassportTemplate.DataType.DateOfBirth.key to format.format(dateOfBirth),
            PassportTemplate.DataType.DateOfExpiry.key to format.format(dateOfExpiry),
        )
    }
}

class PassportResult(info: Map<String, String>?, photoBitmapBase64: String?) :
    NfcDataResult(info, photoBitmapBase64)

/** The passport chip's fields: birth and expiry dates as yyMMdd, the issue date as yyyyMMdd. */
object PassportTemplate {
    enum class DataType(val key: String) {
        DocumentCode("documentCode"),
        IssuingState("issuingState"),
        DocumentNumber("documentNumber"),
        ChineseName("chineseName"),
        PrimaryIdentifier("primaryIdentifier"),
        SecondaryIdentifier("secondaryIdentifier"),
        PersonalNumber("personalNumber"),
        Nationality("nationality"),
        Gender("gender"),
        DateOfBirth("dateOfBirth"),
        PlaceOfBirth("placeOfBirth"),
        DateOfIssue("dateOfIssue"),
        DateOfExpiry("dateOfExpiry"),
    }
}
