package com.solsato.lib.ocr.ui.page.ocr

import kotlinx.coroutines.flow.FlowCollector

class ImageAnalyzerEnableCollector(private val activity: OCRActivity): FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // isPause is always the inverse of the emitted value.
        if (value) {
            activity.imageAnalyzer.apply { isPause = false }
        } else {
            activity.imageAnalyzer.apply { isPause = true }
        }
    }
}
