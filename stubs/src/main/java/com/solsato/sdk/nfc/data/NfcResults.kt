// Stand-in for the maker's NFC kit: what a read gives back (the result code and the chip's data).
package com.solsato.sdk.nfc.data

import java.io.Serializable

/** The reading screen's result code, and the chip's data when the read succeeded. */
class NfcActivityResult<T>(val resultCode: Int, val data: T?)

/** The fields read from the chip, by the keys of the card's template, and its face photo as Base64. */
open class NfcDataResult(
    val info: Map<String, String>?,
    val photoBitmapBase64: String?
) : Serializable
