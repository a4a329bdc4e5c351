/*
 * Parcelable response listing the fields returned when a scan finishes; null when absent.
 */
package com.solsato.lib.ocr.data.api.response

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class FinishScanDocResponse(
    @SerializedName("fields")
    val fields: List<Field>? = null
) : Parcelable
