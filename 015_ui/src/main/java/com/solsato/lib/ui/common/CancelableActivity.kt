/*
 * Routes each exit from the screen through setAuthmeResult before finishing. A child started
 * through cancelResultContract passes its code and data up and always closes this screen, while Up
 * and back report a cancel.
 */
package com.solsato.lib.ui.common

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

abstract class CancelableActivity : TransitionActivityBase() {

    val cancelResultContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            setAuthmeResult(it.resultCode, it.data)
            finish()
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        setAuthmeResult(resultCode, data)
        // On this older result path the screen stays open unless the child cancelled; the result
        // is recorded either way.
        if (resultCode == RESULT_CANCELED) {
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        setAuthmeResult(RESULT_CANCELED)
        finish()
        return true
    }

    override fun onBackPressed() {
        onSupportNavigateUp()
    }
}
