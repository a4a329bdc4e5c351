/*
 * Returns the first available locale whose three-letter ISO country code equals this string, or
 * the default locale if none matches; locales whose code lookup throws are skipped.
 */
package com.solsato.lib.ocr.extension

import java.util.Locale

fun String.findLocale(): Locale {
    Locale.getAvailableLocales().forEach {
        try {
            if (it.isO3Country == this) {
                return it
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return Locale.getDefault()
}
