package com.solsato.lib.ocr.ui.page.ocr

import androidx.lifecycle.Observer

/** 將函式包裝為 Observer；相等與雜湊皆依所包裝的函式。 */
class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = function(value)

    /**
     * Wrappers holding the same function compare equal, so a new wrapper can match a registered
     * one.
     */
    override fun equals(other: Any?) = (other as? FunctionObserver<*>)?.function == function

    override fun hashCode() = function.hashCode()
}
