package com.solsato.lib.ocr.ui.page.result

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverCallbackAdapter(
    val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(t: Any?) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Equality follows the wrapped function, so two adapters around one lambda count as the same
     * observer.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) return false
        return functionDelegate == other.functionDelegate
    }

    /**
     * Hashes the delegate to stay consistent with equals.
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
