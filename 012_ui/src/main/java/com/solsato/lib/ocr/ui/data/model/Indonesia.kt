/*
 * Indonesia entry in Country.normal, naming its type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object Indonesia : Country(
    R.array.idn_ocr_types,
    R.array.idn_ocr_drawables
)
