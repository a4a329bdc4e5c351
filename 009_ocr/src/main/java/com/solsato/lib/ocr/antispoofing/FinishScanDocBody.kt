/*
 * Carries a scan document id, a fraud flag that may be null when unknown, and details of any type.
 */
package com.solsato.lib.ocr.antispoofing

data class FinishScanDocBody(
    val scanDocumentId: String,
    val fraud: Boolean?,
    val details: Any
)
