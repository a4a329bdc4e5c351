package com.solsato.lib.model.network

/**
 * Close button style values.
 */
data class CloseButtonStyleData(
    val contentColor: String,
    val contentOpacity: Float
)
