/*
 * Exposes a companion init entry point that accepts an Android Context.
 */
package com.solsato.lib.liveness

import android.content.Context

class AuthMeLiveness {
    companion object {
        fun init(context: Context) {

        }
    }
}
