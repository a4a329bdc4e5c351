/*
 * Collects a Boolean flow and, for each true value, shows a non-cancelable busy alert; false
 * values are ignored.
 */
package com.solsato.lib.ocr.ui.page.ocr

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.flow.FlowCollector

class BusyDialogCollector(private val activity: OCRActivity): FlowCollector<Boolean> {
    private fun showBusyDialog(show: Boolean) {
        if (show) {
            AlertDialog.Builder(activity)
                .setMessage("系統忙碌中，請再試一次")
                .setPositiveButton("確認") {
                        dialog, _ ->
                    dialog.dismiss()
                    // Confirming ends the activity, since setCancelable(false) leaves this button
                    // as the only way out.
                    activity.finish()
                }
                .setCancelable(false)
                .show()
        }
    }

    override suspend fun emit(value: Boolean) = showBusyDialog(value)
}
