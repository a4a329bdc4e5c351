package com.solsato.lib.liveness.repository.models

/**
 * parameters is non-null, so every parsed init response must carry it.
 */
data class InitResponseModel(
    val expiredIn: Int,
    val id: String,
    val parameters: Parameters
) {
    data class Parameters(
        val fasThreshold: Double,
        val fasTimeout: Int,
        val fasMaxFps: Int
    )
}
