package com.solsato.lib.liveness.model

/**
 * Metadata travels as a plain string; no format is enforced here.
 */
data class LivenessMetaDataRequest(
    val id: String,
    val data: String
)
