/*
 * Lets a Boolean flow pause and resume the activity's image analyzer by writing its running flag.
 */
package com.solsato.lib.ocr.ui.page.ocr

import kotlinx.coroutines.flow.FlowCollector

class ImageAnalyzerEnableCollector(private val activity: OCRActivity): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // running always follows the emitted value.
        if (value) {
            activity.imageAnalyzer.apply { running = true }
        } else {
            activity.imageAnalyzer.apply { running = false }
        }
    }
}
