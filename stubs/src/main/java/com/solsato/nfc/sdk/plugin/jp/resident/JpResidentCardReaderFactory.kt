// Stand-in for the maker's NFC kit: the Japanese residence card reader, with a stand-in card on the reader.
package com.solsato.nfc.sdk.plugin.jp.resident

import com.solsato.nfc.sdk.plugin.jp.resident.data.JpResidentResult
import com.solsato.nfc.sdk.plugin.jp.resident.data.JpResidentTemplate.DataType
import com.solsato.sdk.nfc.data.NfcDataResult
import com.solsato.sdk.nfc.protocol.FactoryReaderProtocol
import com.solsato.sdk.nfc.protocol.cardPhoto

class JpResidentCardReaderFactory : FactoryReaderProtocol {

    /** The card needs no input: its chip gives the front's fields, the back's files and the front image. */
    override fun read(input: Map<String, String>): NfcDataResult = JpResidentResult(
        mapOf(
            DataType.Address.key to "3-3 Shiba, Minato-ku, Tokyo",
            DataType.DateOfBirth.key to "19920303",
            DataType.DateOfIssue.key to "20230401",
            DataType.DocumentNumber.key to "AB12345678CD",
            DataType.ExpiryDate.key to "20280401",
            DataType.Gender.key to "Male",
            DataType.Name.key to "NGUYEN VAN AN",
            DataType.Nationality.key to "Viet Nam",
            DataType.PeriodOfStay.key to "5 years",
            DataType.RestrictionEmployment.key to "No restriction",
            DataType.VisaStatus.key to "Engineer",
            DataType.DF2EF01D2Data.key to "20240401",
            DataType.DF2EF01D3Data.key to "131032",
            DataType.DF2EF01D4Data.key to "4-4 Shiba, Minato-ku, Tokyo",
            DataType.DF2EF02D5Data.key to "Not permitted",
            DataType.DF2EF03D6Data.key to "None",
            DataType.DF2EF04D7Data.key to "Not applied",
            "coverBase64" to cardPhoto(0xFF8E24AA.toInt()),
        ),
        cardPhoto(0xFF6D4C41.toInt())
    )
}
