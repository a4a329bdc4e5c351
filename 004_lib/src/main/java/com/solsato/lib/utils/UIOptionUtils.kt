package com.solsato.lib.utils

/**
 * Converts a string representation of typeface weight to a [android.graphics.Typeface] constant.
 */
fun String.toTypeface(): Int {
    // Case is ignored; only "medium" gives BOLD, every other string NORMAL.
    return when (this.lowercase()) {
        "medium" -> android.graphics.Typeface.BOLD
        else -> android.graphics.Typeface.NORMAL
    }
}
