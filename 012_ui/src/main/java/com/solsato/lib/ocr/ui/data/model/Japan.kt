/*
 * Japan entry in Country.normal, naming its OCR type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object Japan : Country(
    R.array.japan_ocr_types,
    R.array.japan_ocr_drawables
)
