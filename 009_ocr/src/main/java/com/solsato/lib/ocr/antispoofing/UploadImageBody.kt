/*
 * Holds scan document id, image and type strings plus a nullable map of extra info, with no
 * defaults.
 */
package com.solsato.lib.ocr.antispoofing

data class UploadImageBody(
    val scanDocumentId: String,
    val image: String,
    val type: String,
    val info: Map<String, Any>?,
)
