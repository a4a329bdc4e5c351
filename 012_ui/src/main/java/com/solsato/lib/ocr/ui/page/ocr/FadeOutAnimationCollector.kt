/*
 * For each Unit signal, logs the request and makes the OCR view dismiss its card animation; the
 * value itself carries no data.
 */
package com.solsato.lib.ocr.ui.page.ocr

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class FadeOutAnimationCollector(private val activity: OCRActivity): FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Timber.d("[OCRActivity Animation] fadeOutRequest → ocrView.dismissCardAnimation()")
        activity.ocrView.dismissCardAnimation()
    }
}
