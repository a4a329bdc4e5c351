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

    /**
     * Ends the tracking session of a screen. Events are kept in memory only and nothing is sent,
     * so there is nothing to close.
     */
    fun endSession() = Unit
    private val tracked = mutableListOf<Pair<AuthmeEventTracker.Description, Long>>()

    /**
     * Records an event with its value: a time in ms, or for an end event the ms it lasted.
     */
    @Synchronized
    fun trackDescription(description: AuthmeEventTracker.Description, start: Long = System.currentTimeMillis()) {
        tracked += description to start
    }

    /** The event and view later actions are tracked under. */
    @Volatile
    private var event: AuthmeEventTracker.Event? = null

    @Volatile
    private var view: AuthmeEventTracker.View? = null

    fun setCurrentEvent(event: AuthmeEventTracker.Event) {
        this.event = event
    }

    fun setCurrentView(view: AuthmeEventTracker.View) {
        this.view = view
    }

    private val actions = mutableListOf<Triple<Pair<AuthmeEventTracker.Event?, AuthmeEventTracker.View?>, AuthmeEventTracker.Action, Long>>()

    /**
     * Records an action under the current event and view with its value: a time in ms, or the ms it took.
     */
    @Synchronized
    fun trackAction(action: AuthmeEventTracker.Action, value: Long = System.currentTimeMillis()) {
        actions += Triple(event to view, action, value)
    }
}
