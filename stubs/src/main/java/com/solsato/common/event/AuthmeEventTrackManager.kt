// Stand-in for the maker's common library: its event tracker, kept in memory only.
package com.solsato.common.event

import java.util.Locale

object AuthmeEventTrackManager {

    /**
     * The language tracked events are tagged with; null until the library sets one.
     */
    @Volatile
    var language: Locale? = null
        private set

    fun updateLanguage(locale: Locale) {
        language = locale
    }

    /**
     * Ends the tracking session of a screen. Events are kept in memory only and nothing is sent,
     * so there is nothing to close.
     */
    fun endSession() = Unit
}
