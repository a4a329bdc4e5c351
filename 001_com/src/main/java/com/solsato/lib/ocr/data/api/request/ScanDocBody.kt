/*
 * Request payload pairing a card type with a scan identifier; both are required.
 */
package com.solsato.lib.ocr.data.api.request

data class ScanDocBody(
    val cardType: String,
    val scanId: String
)
