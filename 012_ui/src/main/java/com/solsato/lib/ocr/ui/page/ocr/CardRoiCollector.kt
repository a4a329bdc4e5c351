/*
 * Pushes card border points from the step flow's cardRoi stream into the OCR view. collectCardRoi
 * needs the flow to be an AntiFraudFlow, because the cast throws otherwise, and it suspends for as
 * long as the stream is collected.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.StepFlow

import kotlinx.coroutines.flow.FlowCollector

/**
 * 負責收集 cardRoi（卡片感興趣區域）的類別
 */
class CardRoiCollector(
    private val flow: StepFlow,
    private val activity: OCRActivity
) {

    /**
     * 收集 cardRoi 狀態流
     * 有值時更新 ocrView 的卡片區域
     */
    suspend fun collectCardRoi() {
        (flow as AntiFraudFlow).cardRoi.collect(CardRoiHandler(activity))
    }

    /**
     * 處理 CardRoi 的收集器類別
     */
    private class CardRoiHandler(
        private val activity: OCRActivity
    ) : FlowCollector<FloatArray?> {

        override suspend fun emit(borderPoints: FloatArray?) {
            // A null emission is skipped, so the view keeps the last region it was given instead
            // of clearing it.
            borderPoints?.let { 
                activity.ocrView.updateCardRoi(it, 0L)
            }
        }
    }
}
