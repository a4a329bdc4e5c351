package com.solsato.lib.ocr.repository

/**
 * modifiedData lists the fields the server found confirmed with another value than recognized.
 */
data class ConfirmScanResponse(
    val modifiedData: List<ModifiedData>? = null
)
