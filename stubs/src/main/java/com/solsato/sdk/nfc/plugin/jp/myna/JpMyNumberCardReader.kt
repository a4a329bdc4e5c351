// Stand-in for the maker's NFC kit: the Japanese my-number card reader and its field keys, with a stand-in card on the reader.
package com.solsato.sdk.nfc.plugin.jp.myna

import com.solsato.sdk.nfc.data.NfcDataResult
import com.solsato.sdk.nfc.plugin.jp.myna.JpMyNumberCardTemplate.DataType
import com.solsato.sdk.nfc.plugin.jp.myna.data.JpMyNumberCardResult
import com.solsato.sdk.nfc.protocol.FactoryReaderProtocol
import com.solsato.sdk.nfc.protocol.cardPhoto

object JpMyNumberCardTemplate {
    enum class DataType(val key: String) {
        IdNumber("idNumber"),
        Name("name"),
        Address("address"),
        DateOfBirth("dateOfBirth"),
        Gender("gender"),
        ExpiryDate("expiryDate"),
    }
}

class JpMyNumberCardReaderFactory : FactoryReaderProtocol {

    /** The card needs no input: its chip gives the holder's fields. */
    override fun read(input: Map<String, String>): NfcDataResult = JpMyNumberCardResult(
        mapOf(
            DataType.IdNumber.key to "123456789018",
            DataType.Name.key to "YAMADA HANAKO",
            DataType.Address.key to "1-1 Chiyoda, Chiyoda-ku, Tokyo",
            DataType.DateOfBirth.key to "19900115",
            DataType.Gender.key to "Female",
            DataType.ExpiryDate.key to "20300115",
        ),
        cardPhoto(0xFF43A047.toInt())
    )
}
