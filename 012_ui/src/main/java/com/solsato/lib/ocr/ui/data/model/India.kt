/*
 * India entry in Country.normal, naming its OCR type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object India : Country(
    R.array.ind_ocr_types,
    R.array.ind_ocr_drawables
)
