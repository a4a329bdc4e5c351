package com.solsato.lib.model.network

/**
 * Button style values.
 */
data class ButtonStyleData(
    val contentColor: String,
    val contentOpacity: Float,
    val backgroundColor: String,
    val backgroundOpacity: Float
)
