/*
 * Stops an OCR step flow on the main dispatcher, then starts the follow-up action.
 */
package com.solsato.lib.ocr.ui.page.ocr

import androidx.lifecycle.viewModelScope
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 1. 停止 OCR 流程
 * 2. 於 viewModelScope 啟動後續工作
 *
 */
suspend fun LaunchStopFlowOnMain(ocrStepFlow: BaseOCRStepFlow, activity: OCRActivity){
    withContext(Dispatchers.Main) {
        ocrStepFlow.stop()
        val viewModel = activity.viewModel
        // Launched in viewModelScope and not awaited, so this returns at once and cancelling the
        // caller leaves the action running.
        viewModel.viewModelScope.launch{
            PauseAndStopAction(viewModel).run()
        }
    }
}
