/*
 * Gson-read frame color, opacity and border width; any missing JSON key stays null.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

data class ScanFrame(
    @SerializedName("color") val color: String? = null,
    @SerializedName("opacity") val opacity: Float? = null,
    @SerializedName("borderWidth") val borderWidth: Int? = null
)
