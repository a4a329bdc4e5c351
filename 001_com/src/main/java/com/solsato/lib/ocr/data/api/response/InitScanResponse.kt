/*
 * Describes an initialised scan: ID, expiry, optional capture timeout, parameters and an optional
 * encryption flag.
 */
package com.solsato.lib.ocr.data.api.response

data class InitScanResponse(
    val scanId: String,
    val expiredIn: Int,
    val captureTimeout: Int? = null,
    val parameters: InitScanParameter,
    val shouldEncrypt: Boolean? = false
) {
    // -1 when no capture timeout was given
    val actualCaptureTimeout: Int
        get() = captureTimeout ?: -1
}
