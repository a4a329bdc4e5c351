/*
 * Scan settings with defaults for manual upload, fraud checks and an optional public key.
 */
package com.solsato.lib.ocr.data.api.response

import com.solsato.lib.AuthMe

data class InitScanParameter(
    val enableManualUpload: Boolean = true,
    val fraudRetryTimes: Int = 2,
    val fraudTimeout: Float = 3f,
    val fraudMaxFps: Int = 2,
    val fraud: Fraud? = null,
    val pubKey: String? = null
) {
    /**
     * Omitting collectAllFrames queries AuthMe at construction time.
     */
    data class Fraud(
        val retryTimes: Int = 2,
        val timeout: Int = 40,
        val maxFps: Int = 4,
        val collectAllFrames: Boolean = AuthMe.isFullFrameEnabled(),
        val totalTimeout: Int = 40
    )
}
