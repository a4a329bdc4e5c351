/*
 * Gson-read settings for the scan frame, with separate colors for undetected and detected states
 * and a detected-state width; every field is nullable and defaults to null.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

data class ScanFrameConfig(
    @SerializedName("isEnabled") val isEnabled: Boolean? = null,
    @SerializedName("style") val style: String? = null,
    @SerializedName("width") val width: Int? = null,
    @SerializedName("opacity") val opacity: Float? = null,
    @SerializedName("undetectedColor") val undetectedColor: String? = null,
    @SerializedName("detectedColor") val detectedColor: String? = null,
    @SerializedName("detectedWidth") val detectedWidth: Int? = null
)
