/*
 * Confirm-scan request body: the scan id plus details of any type.
 */
package com.solsato.lib.ocr.data.api.request

data class ConfirmScanBody(
    val scanId: String,
    val details: Any
)
