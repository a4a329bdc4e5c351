/*
 * Recognize request that carries the image string for one scan document.
 */
package com.solsato.lib.ocr.data.api.request

internal data class RecognizeBody(
    val scanDocumentId: String,
    val image: String,
    val info: RecognizeBodyInfo? = null,
    val fileType: String
)
