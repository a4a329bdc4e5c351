package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.StepFlow
import kotlinx.coroutines.flow.FlowCollector

/** 【畫面】監聽卡證四邊 ROI：有值時交給 ocrView 顯示，null 時略過。 */
internal class CardRoiCollector(
    private val flow: StepFlow,
    private val activity: OCRActivity,
) {
    /**
     * Requires flow to be an AntiFraudFlow; otherwise this throws ClassCastException before
     * collecting.
     */
    suspend fun observe() {
        (flow as AntiFraudFlow).cardRoi.collect(CardRoiEmitter(activity))
    }

    private class CardRoiEmitter(
        val activity: OCRActivity,
    ) : FlowCollector<FloatArray?> {
        override suspend fun emit(value: FloatArray?) {
            // Null makes no call to ocrView; the second argument is always 0L.
            if (value != null) activity.ocrView.showCardRoi(value, 0L)
        }
    }
}
