// Stand-in for the maker's NFC kit: the reader factory each kind of chip provides.
package com.solsato.sdk.nfc.protocol

import com.solsato.sdk.nfc.data.NfcDataResult
import java.io.Serializable

interface FactoryReaderProtocol : Serializable {
    /** Reads the chip on the reader with the given input. */
    fun read(input: Map<String, String>): NfcDataResult
}

/** The face photo a stand-in card holds: a solid image of the card's colour, PNG in Base64. */
internal fun cardPhoto(color: Int): String {
    val bitmap = android.graphics.Bitmap.createBitmap(48, 64, android.graphics.Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    val png = java.io.ByteArrayOutputStream()
    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png)
    return android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP)
}
