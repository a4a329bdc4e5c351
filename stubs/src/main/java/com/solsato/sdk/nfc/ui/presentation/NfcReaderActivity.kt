// Stand-in for the maker's NFC kit: its reading screen, with the stand-in card of each kind already on the reader.
package com.solsato.sdk.nfc.ui.presentation

import android.app.Activity
import android.content.Intent
import com.solsato.sdk.nfc.protocol.FactoryReaderProtocol

/**
 * Reads the card once the screen is shown and returns RESULT_OK with the chip's data. Leaving the
 * screen before that (back) gives RESULT_CANCELED with no data.
 */
class NfcReaderActivity : Activity() {
    companion object {
        const val EXTRA_FACTORY = "nfc_reader_factory"
        const val EXTRA_INPUT = "nfc_reader_input"
        const val EXTRA_RESULT = "nfc_reader_result"
    }

    override fun onResume() {
        super.onResume()
        val factory = intent.getSerializableExtra(EXTRA_FACTORY) as FactoryReaderProtocol
        @Suppress("UNCHECKED_CAST")
        val input = intent.getSerializableExtra(EXTRA_INPUT) as? Map<String, String> ?: emptyMap()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT, factory.read(input)))
        finish()
    }
}
