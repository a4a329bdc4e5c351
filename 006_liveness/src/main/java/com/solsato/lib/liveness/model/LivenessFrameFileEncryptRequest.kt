/*
 * Gson frame upload as Base64 text, serialized under the keys id, data and index.
 */
package com.solsato.lib.liveness.model

import com.google.gson.annotations.SerializedName

data class LivenessFrameFileEncryptRequest(
    @SerializedName("id")
    val id: String,
    @SerializedName("data")
    val imgBase64: String,
    @SerializedName("index")
    val index: Int
)
