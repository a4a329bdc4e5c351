/*
 * Parcelable name and value pair; since both default to empty, Kotlin adds a no-arg constructor.
 */
package com.solsato.lib.ocr.data.api.response

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class Selection(
    @SerializedName("name")
    val name: String = "",
    @SerializedName("value")
    val value: String = "",
): Parcelable
