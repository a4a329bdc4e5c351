package com.solsato.lib.ocr.repository

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

/**
 * One field confirmed with another value than the server recognized.
 */
@Parcelize
data class ModifiedData(
    val fieldName: String
) : Parcelable
