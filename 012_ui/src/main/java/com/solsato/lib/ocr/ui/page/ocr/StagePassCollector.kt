/*
 * Passes each stage-pass flag to the OCR view and, on true, also shows the stage-pass tip as a
 * tap-to-capture hint.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ui.R
import kotlinx.coroutines.flow.FlowCollector

class StagePassCollector(private val activity: OCRActivity): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        activity.ocrView.onStagePass(value)
        if (value) {
            activity.ocrView.showTipsHint(
                activity.getString(R.string.sdk_general_verify_error_stagePass),
                true
            )
        }
    }
}
