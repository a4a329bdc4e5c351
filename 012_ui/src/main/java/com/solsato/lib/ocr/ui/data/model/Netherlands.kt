/*
 * Netherlands entry in Country.normal, naming its OCR type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object Netherlands : Country(
    R.array.nld_ocr_types,
    R.array.nld_ocr_drawables
)
