/*
 * Maps a weight name, in any case, to FontWeight: "medium" gives Medium, anything else Normal.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

internal fun toFontWeight(weight: String): FontWeight {
    return when (weight.lowercase(Locale.ROOT)) {
        "regular" -> FontWeight.Normal
        "medium" -> FontWeight.Medium
        else -> FontWeight.Normal
    }
}
