/*
 * Hong Kong entry in Country.normal, naming its type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object HongKong : Country(
    R.array.hkg_ocr_types,
    R.array.hkg_ocr_drawables
)
