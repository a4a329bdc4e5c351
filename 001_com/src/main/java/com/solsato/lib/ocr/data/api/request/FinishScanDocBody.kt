/*
 * Finish-scan request body; fraud defaults to null, and details accepts any object.
 */
package com.solsato.lib.ocr.data.api.request

data class FinishScanDocBody(
    val scanDocumentId: String,
    val fraud: Boolean? = null,
    val details: Any,
)
