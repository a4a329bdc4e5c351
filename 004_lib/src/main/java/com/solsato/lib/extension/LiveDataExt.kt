package com.solsato.lib.extension

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

/**
 * Converting [MutableLiveData] to [LiveData].
 */
fun <T : Any?> MutableLiveData<T>.toLiveData(): LiveData<T> {
    // No copy is made. The same instance is returned, typed as read-only.
    return this
}

/**
 * Combines two LiveData into a MediatorLiveData; whenever either source changes, the [block] method is performed with the current values and the observer is notified with the new result.
 * @param block function with 2 arguments: `A` and `B` which are values that the receiver and given [liveData] hold.
 * @return the result of [block] function.
 */
fun <A, B, C> LiveData<A>.combineWith(liveData: LiveData<B>, block: (A?, B?) -> C?): LiveData<C?> {
    val result = MediatorLiveData<C?>()

    // Each source recomputes from both current values. block gets null for a source that has not
    // emitted yet.
    result.addSource(this) {
        result.value = block(this.value, liveData.value)
    }
    result.addSource(liveData) {
        result.value = block(this.value, liveData.value)
    }
    return result
}
