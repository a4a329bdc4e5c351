/*
 * Holds the optional popup width, corner radius and background color read from JSON; missing keys
 * stay null.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

data class PopupViewConfig(
    @SerializedName("width") val width: Float? = null,
    @SerializedName("cornerRadius") val cornerRadius: Int? = null,
    @SerializedName("backgroundColor") val backgroundColor: String? = null,
)
