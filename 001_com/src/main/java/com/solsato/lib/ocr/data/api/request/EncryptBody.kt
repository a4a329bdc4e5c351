/*
 * Encrypted-request wrapper; Gson writes scanId under the JSON key "id".
 */
package com.solsato.lib.ocr.data.api.request

import com.google.gson.annotations.SerializedName

data class EncryptBody(
    @SerializedName("id")
    val scanId: String,
    @SerializedName("encryptedBase64String")
    val encryptedBase64String: String
)
