package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so Gson leaves a key missing from the JSON as
 * null. width and height are strings such as "153px", not numbers.
 */
data class FraudScanHintText(
    @SerializedName("backgroundColor")
    val backgroundColor: String? = null,
    @SerializedName("backgroundOpacity")
    val backgroundOpacity: Float? = null,
    @SerializedName("cornerRadius")
    val cornerRadius: Int? = null,
    @SerializedName("width")
    val width: String? = null,
    @SerializedName("height")
    val height: String? = null,
    @SerializedName("textColor")
    val textColor: String? = null,
    @SerializedName("textWeight")
    val textWeight: String? = null,
    @SerializedName("fontSize")
    val fontSize: Int? = null,
    @SerializedName("leftText")
    val leftText: String? = null,
    @SerializedName("rightText")
    val rightText: String? = null,
    @SerializedName("upText")
    val upText: String? = null,
    @SerializedName("downText")
    val downText: String? = null,
)
