/*
 * Gson body: session id, serialized as id, plus an encrypted Base64 string.
 */
package com.solsato.lib.liveness.model

import com.google.gson.annotations.SerializedName

data class LivenessEncryptBody(
    @SerializedName("id")
    val scanId: String,
    @SerializedName("encryptedBase64String")
    val encryptedBase64String: String
)
