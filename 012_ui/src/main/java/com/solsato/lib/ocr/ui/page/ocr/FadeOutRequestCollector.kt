/*
 * Suspends while feeding an anti-fraud flow's fade-out requests to the card fade-out collector.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AntiFraudFlow

suspend fun FadeOutRequestCollector(
    stepFlow: AntiFraudFlow,
    activity: OCRActivity,
) {
    stepFlow.fadeOutRequest
        .collect(FadeOutAnimationCollector(activity))
}
