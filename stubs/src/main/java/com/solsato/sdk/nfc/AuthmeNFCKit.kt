// Stand-in for the maker's NFC kit: its entry point, which opens the kit's reading screen.
package com.solsato.sdk.nfc

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.solsato.sdk.nfc.protocol.FactoryReaderProtocol
import com.solsato.sdk.nfc.ui.presentation.NfcReaderActivity

object AuthmeNFCKit {

    /**
     * Opens the reading screen through [launcher]; its result comes back to the launcher's
     * callback. [info] is the reader's input (the passport's access data, empty for the Japanese
     * cards). [requestCode] is kept for the kit's signature; the launcher carries the result.
     */
    @JvmStatic
    fun start(
        launcher: ActivityResultLauncher<Intent>,
        activity: Activity,
        factory: FactoryReaderProtocol,
        info: Map<String, String>,
        requestCode: Int
    ) {
        launcher.launch(
            Intent(activity, NfcReaderActivity::class.java)
                .putExtra(NfcReaderActivity.EXTRA_FACTORY, factory)
                .putExtra(NfcReaderActivity.EXTRA_INPUT, HashMap(info))
        )
    }
}
