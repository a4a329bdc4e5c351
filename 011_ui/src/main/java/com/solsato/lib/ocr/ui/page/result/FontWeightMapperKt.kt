package com.solsato.lib.ocr.ui.page.result

import androidx.compose.ui.text.font.FontWeight

/**
 * Matching ignores case; unknown names, including empty ones, fall back to Normal.
 */
fun parseFontWeight(weight: String): FontWeight{
    return when(weight.lowercase()){
        "medium" -> FontWeight.Medium
        "regular" -> FontWeight.Normal
        else -> {FontWeight.Normal}
    }
}
