package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.StepFlow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 監聽 viewModel 發出的 flow，與當前 flow 相同時驅動 updateScopeView。
 */
internal class ScanViewUpdater(
    private val flow: StepFlow,
    private val activity: OCRActivity,
) {
    suspend fun observe() {
        activity.viewModel.scanViewUpdates.collect(ScanViewEmitter(activity, flow))
    }

    private class ScanViewEmitter(
        val activity: OCRActivity,
        val flow: StepFlow,
    ) : FlowCollector<StepFlow> {
        override suspend fun emit(value: StepFlow) {
            // Identity check: only emissions of this exact flow instance update the view; all
            // others are dropped.
            if (value === flow)
                // Requires flow to be an AntiFraudFlow, else the first matching emission throws
                // ClassCastException.
                activity.updateScopeView((flow as AntiFraudFlow).scanViewData, (flow as AntiFraudFlow).imageContent)
        }
    }
}
