package com.solsato.lib.ocr

/**
 * Equality and hashing compare the details map entry by entry.
 */
data class RecognizeResponse(
    val details: Map<String, String>
)
