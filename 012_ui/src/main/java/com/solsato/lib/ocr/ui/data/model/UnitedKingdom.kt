/*
 * United Kingdom entry in Country.normal, naming its type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object UnitedKingdom : Country(
    R.array.gbr_ocr_types,
    R.array.gbr_ocr_drawables
)
