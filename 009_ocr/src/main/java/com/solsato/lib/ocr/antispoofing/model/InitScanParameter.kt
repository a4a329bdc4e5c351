/*
 * Holds scan settings that all have defaults, with flat fraud values beside an optional nested
 * Fraud.
 */
package com.solsato.lib.ocr.antispoofing.model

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
     * When no collectAllFrames is given, it takes AuthMe.isFullFrameEnabled(), which is read each
     * time a Fraud is built.
     */
    data class Fraud(
        val retryTimes: Int = 2,
        val timeout: Int = 3,
        val maxFps: Int = 2,
        val collectAllFrames: Boolean = AuthMe.isFullFrameEnabled()
    )
}
