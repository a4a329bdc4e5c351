/*
 * Carries Base64 content, read from JSON key "data", with its file ID.
 */
package com.solsato.lib.ocr.data.api.response

import com.google.gson.annotations.SerializedName

data class InitScanDocResourceResponse(
    @SerializedName("data")
    val base64Content: String,
    @SerializedName("fileId")
    val fileId: String
)
