/*
 * Forwards each engineReady value of the anti-fraud flow to OCRActivity through a private
 * collector, which calls maybeRevealAntiFraudUi only on true.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.StepFlow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 監聽 AntiFraudFlow.engineReady：就緒時呼叫 maybeRevealAntiFraudUi。
 */
internal class EngineReadyObserver(
    private val flow: StepFlow,
    private val activity: OCRActivity,
) {
    /**
     * Suspends for as long as engineReady is collected; both casts throw ClassCastException when
     * the StepFlow given is not an AntiFraudFlow.
     */
    suspend fun observe() {
        (flow as AntiFraudFlow).engineReady.collect(EngineReadyEmitter(activity, flow))
    }

    private class EngineReadyEmitter(
        val activity: OCRActivity,
        val flow: StepFlow,
    ) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            if (value) activity.maybeRevealAntiFraudUi(flow as AntiFraudFlow)
        }
    }
}
