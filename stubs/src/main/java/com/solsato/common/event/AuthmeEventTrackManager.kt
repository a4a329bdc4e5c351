// Stand-in for the maker's common library: its event tracker, kept in memory only.
package com.solsato.common.event

import com.solsato.common.AuthmeEventTracker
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

    private val tracked = mutableListOf<Pair<AuthmeEventTracker.Description, Long>>()

    /**
     * Records an event with its value: a time in ms, or for an end event the ms it lasted.
     */
    @Synchronized
    fun trackDescription(description: AuthmeEventTracker.Description, start: Long = System.currentTimeMillis()) {
        tracked += description to start
    }
}
