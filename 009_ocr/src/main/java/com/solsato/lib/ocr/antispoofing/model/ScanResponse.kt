/*
 * Holds one string identifier, scanId, and has no behavior of its own.
 */
package com.solsato.lib.ocr.antispoofing.model

data class ScanResponse(
    val scanId: String
) {
}
