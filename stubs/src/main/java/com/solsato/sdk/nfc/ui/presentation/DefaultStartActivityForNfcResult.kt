// Stand-in for the maker's NFC kit: the activity-result contract of its reading screen.
package com.solsato.sdk.nfc.ui.presentation

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.solsato.sdk.nfc.data.NfcActivityResult
import com.solsato.sdk.nfc.data.NfcDataResult

/**
 * Passes the intent through; wraps the result code with any NfcDataResult extra.
 */
class DefaultStartActivityForNfcResult :
    ActivityResultContract<Intent, NfcActivityResult<NfcDataResult>?>() {

    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): NfcActivityResult<NfcDataResult>? =
        NfcActivityResult(
            resultCode,
            intent?.getSerializableExtra(NfcReaderActivity.EXTRA_RESULT) as? NfcDataResult
        )
}
