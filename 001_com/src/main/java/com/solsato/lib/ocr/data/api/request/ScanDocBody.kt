package com.solsato.lib.ocr.data.api.request

internal data class ScanDocBody(
    val cardType: String,
    val scanId: String
)
