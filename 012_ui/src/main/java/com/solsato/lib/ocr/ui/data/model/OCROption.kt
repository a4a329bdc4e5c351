/*
 * Value pairing a display name with a drawable resource ID; data class equality compares both
 * fields.
 */
package com.solsato.lib.ocr.ui.data.model

import androidx.annotation.DrawableRes

data class OCROption(
    val name: String,
    @DrawableRes val drawableResId: Int
)
