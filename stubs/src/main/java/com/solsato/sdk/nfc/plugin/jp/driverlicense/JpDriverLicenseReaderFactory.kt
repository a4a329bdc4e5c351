// Stand-in for the maker's NFC kit: the Japanese driving licence reader, with a stand-in licence on the reader.
package com.solsato.sdk.nfc.plugin.jp.driverlicense

import com.solsato.sdk.nfc.data.NfcDataResult
import com.solsato.sdk.nfc.plugin.jp.driverlicense.data.JpDriverLicenseResult
import com.solsato.sdk.nfc.plugin.jp.driverlicense.data.JpDriverLicenseTemplate.DataType
import com.solsato.sdk.nfc.protocol.FactoryReaderProtocol
import com.solsato.sdk.nfc.protocol.cardPhoto

/**
 * Ignores its input and returns one fixed licence, with every DataType key present, some as empty
 * strings.
 */
class JpDriverLicenseReaderFactory : FactoryReaderProtocol {

    /** The licence needs no input: its chip gives every file, empty where the licence has no entry. */
    override fun read(input: Map<String, String>): NfcDataResult {
        // One Base64 photo fills both the Photo field and the result's photo, so they match.
        val photo = cardPhoto(0xFFFB8C00.toInt())
        return JpDriverLicenseResult(
            mapOf(
                DataType.IssuerVersion.key to "008",
                DataType.IssuerIssueDate.key to "20220401",
                DataType.IssuerExpiryDate.key to "20270401",
                DataType.PreIssuerManufacturerId.key to "0A",
                DataType.PreIssuerCryptoFunctionId.key to "01",
                DataType.YearCode.key to "R04",
                DataType.Name.key to "YAMADA TARO",
                DataType.KanaName.key to "YAMADA TARO (KANA)",
                DataType.CommonName.key to "YAMADA TARO",
                DataType.UniformName.key to "YAMADA TARO",
                DataType.BirthDate.key to "19850610",
                DataType.Address.key to "2-2 Kita, Sapporo, Hokkaido",
                DataType.IssueDate.key to "20220401",
                DataType.ReferenceNumber.key to "12345",
                DataType.Color.key to "Blue",
                DataType.ExpiryDate.key to "20270610",
                DataType.Condition1.key to "Glasses",
                DataType.Condition2.key to "",
                DataType.Condition3.key to "",
                DataType.Condition4.key to "",
                DataType.IssuingAuthority.key to "Hokkaido Public Safety Commission",
                DataType.DocumentNumber.key to "601234567890",
                DataType.HomeAddress.key to "",
                DataType.MotorcycleLicenseDate.key to "",
                DataType.Photo.key to photo,
            ),
            photo
        )
    }
}
