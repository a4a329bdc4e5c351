/*
 * Defers text until a Context is at hand, so a value can hold literal text, a string resource with
 * format arguments, or None, and the view resolves it with getValue.
 */
package com.solsato.lib.ui.common

import android.content.Context
import androidx.annotation.StringRes

sealed class StringModel {
    abstract fun getValue(context: Context): CharSequence
    companion object {
        fun from(value: CharSequence) = StringValue(value)

        fun from(@StringRes res: Int, params: Array<Any> = arrayOf()) = ResValue(res, params)
    }

    class StringValue(
        val value: CharSequence
    ) : StringModel() {
        override fun getValue(context: Context): CharSequence = value
    }

    class ResValue(
        @StringRes private val res: Int,
        private val params: Array<Any> = arrayOf()
    ) : StringModel() {
        /**
         * Example: ResValue(a, arrayOf(ResValue(b), 5)) formats a with b's text and 5. Nesting
         * resolves at any depth because getValue recurses.
         */
        override fun getValue(context: Context): CharSequence {
            // Nested resource values are resolved before formatting
            val initArgs = params.map {
                if (it is ResValue) it.getValue(context)
                else it
            }.toTypedArray()
            return context.getString(res, *initArgs)
        }
    }

    object None : StringModel() {
        override fun getValue(context: Context): CharSequence = ""
    }
}
