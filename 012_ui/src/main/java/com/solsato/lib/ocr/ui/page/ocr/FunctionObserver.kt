package com.solsato.lib.ocr.ui.page.ocr

import androidx.lifecycle.Observer

import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

/**
 * 將 Kotlin 函數包裝為 Android Observer，並實作 FunctionAdapter 介面。
 *
 * @param function 接收通知時要執行的 Kotlin 函數
 */
class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    /**
     * 當被觀察的資料改變時，執行包裝的函數。
     *
     * @param value 新的資料值
     */
    override fun onChanged(value: Any?) {
        function(value)
    }

    /**
     * 包裝的函數 delegate。供 FunctionAdapter 機制使用。
     */
    override val functionDelegate: Function<*>
        get() = function

    /**
     * 比較兩個觀察者是否相等，基於其函數 delegate。
     *
     * @param other 要比較的另一個物件
     * @return 如果 other 是 Observer 且 FunctionAdapter 的 delegate 相等則返回 true；否則返回 false
     */
    override fun equals(other: Any?): Boolean {
        // Requires both Observer and FunctionAdapter, so a new wrapper around the same function
        // matches one already registered.
        if (other !is Observer<*>) return false
        if (other !is FunctionAdapter) return false
        // hashCode uses the same delegate, so equal wrappers also hash alike.
        return functionDelegate == other.functionDelegate
    }

    /**
     * 計算此觀察者的雜湊碼，基於其函數 delegate。
     *
     * @return 雜湊碼
     */
    override fun hashCode(): Int = functionDelegate.hashCode()
}
