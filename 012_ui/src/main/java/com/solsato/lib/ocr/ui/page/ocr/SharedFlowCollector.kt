/*
 * Refreshes the activity's scope view whenever the view model reports an update for this specific
 * step flow. collectSharedFlow suspends while collecting stepFlowUpdates. The handler compares
 * each emitted flow by reference with its own flow and only then passes scanViewData and
 * imageContent on.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.StepFlow

import kotlinx.coroutines.flow.FlowCollector

/**
 * 負責收集 SharedFlow（共用流）的類別
 */
class SharedFlowCollector(
    private val flow: StepFlow,
    private val activity: OCRActivity
) {

    /**
     * 收集 viewModel 的 stepFlowUpdates
     * 過濾出與當前 OCR 流程相關的變更事件，並更新掃描視圖
     */
    suspend fun collectSharedFlow() {
        activity.viewModel.stepFlowUpdates.collect(ScanViewUpdater(activity, flow))
    }

    /**
     * 更新掃描視圖的收集器類別
     */
    private class ScanViewUpdater(
        private val activity: OCRActivity,
        private val flow: StepFlow
    ) : FlowCollector<StepFlow?> {

        override suspend fun emit(updated: StepFlow?) {
            // 僅過濾出與當前 OCR 流程相關的變更
            if (updated === flow) {
                // Null emissions and updates for other flow instances fail the identity check and
                // are ignored. The cast assumes that the matched flow is an AntiFraudFlow.
                activity.updateScopeView(
                    (flow as AntiFraudFlow).scanViewData,
                    flow.imageContent
                )
            }
        }
    }
}
