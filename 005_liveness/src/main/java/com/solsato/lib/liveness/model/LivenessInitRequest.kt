package com.solsato.lib.liveness.model

import com.solsato.common.data.model.ClientInfo

/**
 * Liveness init request; both fields are non-null and required at construction.
 */
data class LivenessInitRequest(
    val encrypt: Boolean,
    val clientInfo: ClientInfo
)
