/*
 * Pairs a card type with a scan id, both required strings with no defaults.
 */
package com.solsato.lib.ocr.antispoofing

data class ScanDocBody (
    val cardType: String,
    val scanId: String,
)
