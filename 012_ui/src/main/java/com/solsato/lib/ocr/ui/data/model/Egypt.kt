/*
 * Egypt entry in Country.normal, naming its OCR type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object Egypt : Country(
    R.array.egy_ocr_types,
    R.array.egy_ocr_drawables
)
