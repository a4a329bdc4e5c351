/*
 * Top-level scan outline settings read by Gson, whose SerializedName keys map the JSON names line
 * and success onto lineConfig and successConfig.
 */
package com.solsato.lib.ocr.data.api.response

import com.google.gson.annotations.SerializedName

data class OutlineScanView(
    @SerializedName("border")
    val border: OutlineBorder,
    @SerializedName("content")
    val content: List<OutlineContent>,
    @SerializedName("document_type")
    val documentType: String,
    @SerializedName("line")
    val lineConfig: OutlineLine,
    @SerializedName("success")
    val successConfig: OutlineSuccess,
)
