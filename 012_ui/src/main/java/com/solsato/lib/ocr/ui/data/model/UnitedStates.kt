/*
 * United States entry in Country.normal, naming its type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object UnitedStates : Country(
    R.array.usa_ocr_types,
    R.array.usa_ocr_drawables
)
