/*
 * Gson-mapped text styling; every field is nullable and defaults to null, so a missing JSON key
 * leaves that field null.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

data class TextStyle(
    @SerializedName("textColor") val textColor: String? = null,
    @SerializedName("textWeight") val textWeight: String? = null,
    @SerializedName("fontSize") val fontSize: Int? = null,
    @SerializedName("direction") val direction: String? = null,
    @SerializedName("text") val text: String? = null,
    @SerializedName("frontText") val frontText: String? = null,
    @SerializedName("backText") val backText: String? = null
)
