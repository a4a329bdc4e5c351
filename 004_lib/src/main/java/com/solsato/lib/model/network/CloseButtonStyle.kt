package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

/**
 * Close button styling from API.
 */
data class CloseButtonStyle(
    @SerializedName("contentColor")
    val contentColor: String? = null,
    @SerializedName("contentOpacity")
    val contentOpacity: Float? = null
)
