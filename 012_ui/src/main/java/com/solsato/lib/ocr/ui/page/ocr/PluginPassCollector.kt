/*
 * Tells the OCR view a plugin check has passed on each true value; false values do nothing.
 */
package com.solsato.lib.ocr.ui.page.ocr

import kotlinx.coroutines.flow.FlowCollector

class PluginPassCollector(private val activity: OCRActivity): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            activity.ocrView.onPluginPass()
        }
    }
}
