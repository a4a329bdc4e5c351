/*
 * Reads back the PluginResult that the NFC scan screen puts under VALUE_RESULT_DATA; a null intent
 * gives null.
 */
package com.solsato.lib.nfc

import android.content.Intent
import com.solsato.lib.common.PluginResult

class AuthmeNFC {
    companion object {
        @JvmStatic
        fun castResult(intent : Intent?) : PluginResult? {
            return intent?.getParcelableExtra("VALUE_RESULT_DATA")
        }
    }
}
