/*
 * Bundles a scan id with details of any type, so callers can attach whatever object they have.
 */
package com.solsato.lib.ocr.antispoofing

data class ConfirmScanBody (
    val scanId: String,
    val details: Any
)
