/*
 * Saudi Arabia entry in Country.normal, naming its type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object SaudiArabia : Country(
    R.array.sau_ocr_types,
    R.array.sau_ocr_drawables
)
