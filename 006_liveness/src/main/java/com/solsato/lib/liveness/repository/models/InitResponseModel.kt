/*
 * Session data from initialization: id, expiry, detection parameters, and a mutable, nullable
 * shouldEncrypt flag defaulting to false.
 */
package com.solsato.lib.liveness.repository.models

data class InitResponseModel(
    val expiredIn: Int,
    val id: String,
    val parameters: Parameters,
    var shouldEncrypt: Boolean? = false
) {
    data class Parameters(
        val fasThreshold: Double,
        val fasTimeout: Int,
        val fasMaxFps: Int,
        val fasStages: List<String>,
        val pubKey: String?
    )
}
