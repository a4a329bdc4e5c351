/*
 * Collects a Boolean flow that toggles the OCR view's manual camera button and, when shown, a
 * four-second manual-capture snack bar.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ui.R
import com.solsato.lib.ui.common.BaseCameraActivity
import kotlinx.coroutines.flow.FlowCollector

class CameraBtnCollector(private val activity: OCRActivity): FlowCollector<Boolean> {
    private fun showManualCaptureTip(isShow: Boolean) {

        // The button visibility follows every value, true or false; only the tip depends on true.
        activity.ocrView.setCameraBtnShow(isShow)
        if (isShow) {
            val ocrView = activity.ocrView
            // The snack bar is shown by the activity hosting the view, if any
            (ocrView.context as? BaseCameraActivity)?.showCustomSnackBar(
                R.drawable.ic_camera,
                R.string.sdk_general_manualCapture,
                4_000L
            ) {
                // The trailing callback passed to the snack bar does nothing here.
                doNothing()
            }
        }
    }

    override suspend fun emit(value: Boolean) = showManualCaptureTip(value)

    companion object {
        fun doNothing() {}
    }
}
