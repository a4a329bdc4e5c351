/*
 * Singapore entry in Country.normal, naming its OCR type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object Singapore : Country(
    R.array.sgp_ocr_types,
    R.array.sgp_ocr_drawables
)
