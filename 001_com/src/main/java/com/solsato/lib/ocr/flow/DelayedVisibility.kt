/*
 * Exposes a visibility flag that starts false and becomes true once showAfterDelay has waited
 * delaySeconds.
 */
package com.solsato.lib.ocr.flow

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DelayedVisibility {
    val visibleState = MutableStateFlow(false)
    val visible: StateFlow<Boolean> = visibleState.asStateFlow()
    var delaySeconds = -1

    suspend fun showAfterDelay() {
        // With the default of -1, delay gets -1000 ms and returns at once.
        delay(delaySeconds * 1000L)
        visibleState.value = true
    }
}
