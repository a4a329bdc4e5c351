/*
 * Shows tip hints in the OCR view: each pair's StringModel is resolved against the activity into
 * text, and its Boolean marks the hint as tap-to-capture.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ui.common.StringModel
import kotlinx.coroutines.flow.FlowCollector

class MessageCollector(private val activity: OCRActivity): FlowCollector<Pair<StringModel, Boolean>> {
    override suspend fun emit(value: Pair<StringModel, Boolean>) {
        val message = value.first.getValue(activity).toString()
        val isTapToCapture = value.second

        activity.ocrView.showTipsHint(message, isTapToCapture)
    }
}
