/*
 * Image upload payload for a scan document, with an optional free-form info map.
 */
package com.solsato.lib.ocr.data.api.request

internal data class UploadImageBody(
    val scanDocumentId: String,
    val image: String,
    val type: String,
    val info: Map<String, Any?>?
)
