package com.solsato.lib.liveness.repository.models

/**
 * score may be null and needs handling; isLiveness is always present.
 */
data class DetectResponseModel(
    val score: Float?,
    val isLiveness: Boolean
)
