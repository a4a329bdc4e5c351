/*
 * Lists local liveness model kinds as plain enum constants.
 */
package com.solsato.lib.liveness

enum class LocalModelType {
    LIVENESS_LOCAL_ONLY,
    LIVENESS_LOCAL_HALF,
    LIVENESS_LANDMARK,
    LIVENESS_BLINK,
}
