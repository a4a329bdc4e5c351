/*
 * Holds one non-null scanDocumentId string, which is its only field.
 */
package com.solsato.lib.ocr.antispoofing.model

data class ScanDocResponse(
    val scanDocumentId: String
)
