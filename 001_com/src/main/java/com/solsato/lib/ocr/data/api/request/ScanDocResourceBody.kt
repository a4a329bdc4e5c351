/*
 * Request payload linking a scan document to a resource, serialized under capitalized JSON keys.
 */
package com.solsato.lib.ocr.data.api.request

import com.google.gson.annotations.SerializedName

data class ScanDocResourceBody(
    @SerializedName("ScanDocumentId") val scanDocumentId: String,
    @SerializedName("ResourceId") val resourceId: String
)
