/*
 * Carries an integer code and a message text, both required and non-null.
 */
package com.solsato.lib.ocr.antispoofing.model

data class InitScanErrorResponse(
    val code: Int,
    val message: String
)
