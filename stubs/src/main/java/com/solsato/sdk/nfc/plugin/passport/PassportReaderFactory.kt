// Stand-in for the maker's NFC kit: the passport reader, with a stand-in passport on the reader.
package com.solsato.sdk.nfc.plugin.passport

import com.solsato.sdk.nfc.data.NfcDataResult
import com.solsato.sdk.nfc.plugin.passport.model.PassportResult
import com.solsato.sdk.nfc.plugin.passport.model.PassportTemplate.DataType
import com.solsato.sdk.nfc.protocol.FactoryReaderProtocol
import com.solsato.sdk.nfc.protocol.cardPhoto

class PassportReaderFactory : FactoryReaderProtocol {

    /** The chip gives back the number and dates it was opened with, and the holder's other fields. */
    override fun read(input: Map<String, String>): NfcDataResult {
        val card = mapOf(
            DataType.DocumentCode.key to "P",
            DataType.IssuingState.key to "UTO",
            DataType.ChineseName.key to "",
            DataType.PrimaryIdentifier.key to "ERIKSSON",
            DataType.SecondaryIdentifier.key to "ANNA MARIA",
            DataType.PersonalNumber.key to "",
            DataType.Nationality.key to "UTO",
            DataType.Gender.key to "F",
            DataType.PlaceOfBirth.key to "ZENITH",
            DataType.DateOfIssue.key to "20200401",
        )
        val opened = listOf(DataType.DocumentNumber, DataType.DateOfBirth, DataType.DateOfExpiry)
            .associate { it.key to input.getValue(it.key) }
        return PassportResult(card + opened, cardPhoto(0xFF1E88E5.toInt()))
    }
}
