/*
 * Holds the info map and base64 photo from an NFC read; the scan screen copies both into a
 * PluginResult.
 */
package com.solsato.lib.nfc.model

import android.os.Parcelable
import com.solsato.lib.common.AuthMeResult
import kotlinx.parcelize.Parcelize

@Parcelize
@Deprecated("Moved to common package", ReplaceWith("com.solsato.lib.common.PluginResult"))
data class NFCScanResult(
    val info: Map<String, String>?,
    val photoBase64: String?
) : Parcelable, AuthMeResult.Success
