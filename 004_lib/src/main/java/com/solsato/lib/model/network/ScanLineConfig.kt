/*
 * Gson-mapped scan line settings; either field stays null when absent from the JSON.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

data class ScanLineConfig(
    @SerializedName("isEnabled") val isEnabled: Boolean? = null,
    @SerializedName("color") val color: String? = null
)
