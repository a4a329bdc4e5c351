package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

/**
 * Button styling colors and opacities from API.
 */
data class ButtonStyle(
    @SerializedName("contentColor")
    val contentColor: String? = null,
    @SerializedName("contentOpacity")
    val contentOpacity: Float? = null,
    @SerializedName("backgroundColor")
    val backgroundColor: String? = null,
    @SerializedName("backgroundOpacity")
    val backgroundOpacity: Float? = null
)
