package com.solsato.lib.liveness.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * Lets a Kotlin lambda be added and removed as a LiveData observer; two wrappers are equal when
 * they wrap the same function.
 */
class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
  override fun onChanged(value: T) {
    function(value)
  }

  override val functionDelegate: Function<*>
    get() = function

  // Observers wrapping the same function are equal
  override fun equals(other: Any?): Boolean {
    if (other is Observer<*>) {
      if (other is FunctionAdapter) {
        return functionDelegate == other.functionDelegate
      }
      return false
    }
    return false
  }

  override fun hashCode(): Int {
    return functionDelegate.hashCode()
  }
}
