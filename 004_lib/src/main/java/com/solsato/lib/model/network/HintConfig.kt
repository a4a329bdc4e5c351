/*
 * Holds hint styling read from JSON through Gson's SerializedName keys, with every field nullable
 * so that absent keys stay null.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

/**
 * Unlike HintConfigData, it also carries a direction string.
 */
data class HintConfig(
    @SerializedName("cornerRadius") val cornerRadius: Int? = null,
    @SerializedName("backgroundColor") val backgroundColor: String? = null,
    @SerializedName("opacity") val opacity: Float? = null,
    @SerializedName("textColor") val textColor: String? = null,
    @SerializedName("textWeight") val textWeight: String? = null,
    @SerializedName("fontSize") val fontSize: Int? = null,
    @SerializedName("direction") val direction: String? = null
)
