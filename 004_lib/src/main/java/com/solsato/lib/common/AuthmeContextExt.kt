/*
 * Applies a given locale to a context, and rebuilds a saved locale from private preferences.
 */
package com.solsato.lib.common

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList

import java.util.Locale

fun Context.newLocale(locale: Locale): ContextWrapper {
    val config = resources.configuration

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // This also replaces the process-wide default locale list, not only this context's
        // configuration.
        LocaleList.setDefault(LocaleList(locale))
        config.setLocales(LocaleList(locale))
        createConfigurationContext(config)
    } else {
        config.setLocale(locale)
    }

    // From API 25 the returned wrapper holds a new configuration context; earlier versions update
    // the existing resources in place and wrap this context instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
        return ContextWrapper(createConfigurationContext(config))
    }

    @Suppress("DEPRECATION")
    resources.updateConfiguration(config, resources.displayMetrics)
    return ContextWrapper(this)
}

internal fun Context.getCurrentLocale(): Locale? {
    val preferences = getSharedPreferences(
        "AuthmeLocaleSettings",
        Context.MODE_PRIVATE
    )
    if (preferences != null) {
        // Each missing part falls back to the Traditional Chinese locale's value, so an empty
        // preferences file yields that locale.
        val language =
            preferences.getString("language", Locale.TRADITIONAL_CHINESE.language)
                ?: Locale.TRADITIONAL_CHINESE.language
        val country =
            preferences.getString("country", Locale.TRADITIONAL_CHINESE.country)
                ?: Locale.TRADITIONAL_CHINESE.country
        val variant =
            preferences.getString("variant", Locale.TRADITIONAL_CHINESE.variant)
                ?: Locale.TRADITIONAL_CHINESE.variant
        return Locale(language, country, variant)
    }
    return null
}
