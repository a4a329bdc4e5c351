/*
 * Pairs a scan document ID with an optional outline scan view.
 */
package com.solsato.lib.ocr.data.api.response

data class InitScanDocResponse(
    val scanDocumentId: String,
    val scanView: OutlineScanView?
)
