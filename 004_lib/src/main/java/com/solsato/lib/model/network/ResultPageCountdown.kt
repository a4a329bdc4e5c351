/*
 * Models countdown styling as read by Gson, where each key matches its property name and every
 * field is nullable, so a missing key leaves that field null.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

/**
 * The text and time fields are styled separately, so the label and the time value can differ.
 */
data class ResultPageCountdown(
    @SerializedName("textColor")
    val textColor: String? = null,
    @SerializedName("textWeight")
    val textWeight: String? = null,
    @SerializedName("fontSize")
    val fontSize: Int? = null,
    @SerializedName("timeTextColor")
    val timeTextColor: String? = null,
    @SerializedName("timeTextWeight")
    val timeTextWeight: String? = null,
    @SerializedName("timeFontSize")
    val timeFontSize: Int? = null,
    @SerializedName("isEnabled")
    val isEnabled: Boolean? = null
)
