/*
 * Parcelable field description parsed from JSON, carrying its value, hidden and required flags,
 * validation regex, date format, display order and selection choices.
 */
package com.solsato.lib.ocr.data.api.response

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Every property is a nullable var defaulting to null, so absent keys stay null and callers may
 * edit values in place.
 */
@Parcelize
data class Field(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("hidden")
    var hidden: Boolean? = null,
    @SerializedName("required")
    var required: Boolean? = null,
    @SerializedName("value")
    var value: String? = null,
    @SerializedName("regex")
    var regex: String? = null,
    @SerializedName("order")
    var order: Int? = null,
    @SerializedName("dateFormat")
    var dateFormat: String? = null,
    @SerializedName("selections")
    var selections: List<Selection>? = null
) : Parcelable
