/*
 * Extensions that run a suspending block on the owner's lifecycleScope, keyed to a chosen
 * lifecycle state, so the block's collectors stop and restart with that state.
 */
package com.solsato.lib.ocr.ui.extension

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun LifecycleOwner.observeOnStarted(block: suspend CoroutineScope.() -> Unit) {
    lifecycleScope.launch {
        // repeatOnLifecycle starts the block each time the lifecycle reaches STARTED, cancels it
        // when the lifecycle drops below STARTED, and returns only once the lifecycle is
        // destroyed.
        repeatOnLifecycle(state = Lifecycle.State.STARTED, block = block)
    }
}

fun LifecycleOwner.observeOnCreated(block: suspend CoroutineScope.() -> Unit) {
    lifecycleScope.launch {
        repeatOnLifecycle(state = Lifecycle.State.CREATED, block = block)
    }
}
