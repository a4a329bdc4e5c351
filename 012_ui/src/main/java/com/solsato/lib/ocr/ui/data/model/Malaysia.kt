/*
 * Malaysia entry in Country.normal, naming its type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object Malaysia : Country(
    R.array.mys_ocr_types,
    R.array.mys_ocr_drawables
)
