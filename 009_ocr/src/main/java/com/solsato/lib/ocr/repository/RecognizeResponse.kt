package com.solsato.lib.ocr.repository

/**
 * Equality and hashing compare the details map entry by entry. detectCardResult is null when the
 * server leaves it out.
 */
data class RecognizeResponse(
    val details: Map<String, String>,
    val detectCardResult: Boolean? = null
)
