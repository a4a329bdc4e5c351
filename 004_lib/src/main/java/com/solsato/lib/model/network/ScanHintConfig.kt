/*
 * Gson-read scan hint text settings; textWeight is a string while fontSize is a float, and any
 * field absent from the JSON stays null.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

data class ScanHintConfig(
    @SerializedName("isEnabled") val isEnabled: Boolean? = null,
    @SerializedName("style") val style: String? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("opacity") val opacity: Float? = null,
    @SerializedName("textWeight") val textWeight: String? = null,
    @SerializedName("fontSize") val fontSize: Float? = null
)
