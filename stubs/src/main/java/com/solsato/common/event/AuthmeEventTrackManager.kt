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

    /** The screen, event and feature later records belong to; null until set or after [reset]. */
    var currentView: AuthmeEventTracker.View? = null
        private set
    var currentEvent: AuthmeEventTracker.Event? = null
        private set
    var currentFeature: AuthmeEventTracker.Feature? = null
        private set

    /** True between [startTracking] and [stopTracking]. */
    @Volatile
    var isTracking = false
        private set

    private val actions = mutableListOf<Pair<AuthmeEventTracker.Action, Long>>()

    fun setCurrentView(view: AuthmeEventTracker.View) { currentView = view }

    fun setCurrentEvent(event: AuthmeEventTracker.Event) { currentEvent = event }

    fun setCurrentFeature(feature: AuthmeEventTracker.Feature) { currentFeature = feature }

    /**
     * Records a user action with its value: a time in ms, or for a button the ms since the screen showed.
     */
    @Synchronized
    fun trackAction(action: AuthmeEventTracker.Action, value: Long = System.currentTimeMillis()) {
        actions += action to value
    }

    @Synchronized
    fun reset() {
        currentView = null
        currentEvent = null
        currentFeature = null
        actions.clear()
    }

    fun startTracking() { isTracking = true }

    fun stopTracking() { isTracking = false }
}
