/*
 * Session start request: client info plus an optional custom parameters string.
 */
package com.solsato.lib.liveness.model

import com.solsato.common.data.model.ClientInfo

data class LivenessInitRequest(

    val clientInfo: ClientInfo,
    var customParameters: String? = null

)
