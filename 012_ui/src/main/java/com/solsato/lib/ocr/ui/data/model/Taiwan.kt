/*
 * Taiwan entry, first in Country.normal, naming its type and drawable arrays.
 */
package com.solsato.lib.ocr.ui.data.model

import com.solsato.lib.ocr.ui.R

object Taiwan : Country(
    R.array.taiwan_ocr_types,
    R.array.taiwan_ocr_drawables
)
