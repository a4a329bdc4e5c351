/*
 * Pairs a scan id and an expiredIn count with that scan's parameters.
 */
package com.solsato.lib.ocr.antispoofing.model

data class InitScanResponse(
    val scanId: String,
    val expiredIn: Int,
    val parameters: InitScanParameter,
)
