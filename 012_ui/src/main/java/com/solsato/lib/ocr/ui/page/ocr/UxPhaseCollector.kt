/*
 * Maps each UX phase of the step flow onto the OCR view's phase widgets. collectUxPhase casts the
 * flow to AntiFraudFlow and suspends while collecting uxPhase. The handler logs every phase and
 * then branches on it, passing two flags to updatePhaseViews.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.StepFlow
import com.solsato.lib.ocr.step_flow.UxPhase

import com.solsato.lib.ui.R

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

/**
 * 負責收集 uxPhase（UX 階段）的類別
 */
class UxPhaseCollector(
    private val flow: StepFlow,
    private val activity: OCRActivity
) {

    /**
     * 收集 uxPhase 狀態流
     * 根據不同的 UX 階段更新 ocrView 的顯示
     */
    suspend fun collectUxPhase() {
        (flow as AntiFraudFlow).uxPhase.collect(UxPhaseHandler(activity))
    }

    /**
     * 處理 UxPhase 的收集器類別
     */
    private class UxPhaseHandler(
        private val activity: OCRActivity
    ) : FlowCollector<UxPhase> {

        override suspend fun emit(uxPhase: UxPhase) {
            handlePhase(uxPhase)
        }

        private fun handlePhase(phase: UxPhase) {
            Timber.d("[OCRActivity] uxPhase changed → $phase")
            // Five phases are handled: P0_PRE clears both flags, P1_1_ALIGN sets both, P1_2_FLIP
            // and P2_OCR set only the second, and P3_RESULT changes nothing.
            when (phase) {
                UxPhase.P0_PRE -> {
                    activity.ocrView.updatePhaseViews(false, false)
                }
                UxPhase.P1_1_ALIGN -> {
                    activity.ocrView.updatePhaseViews(true, true)
                }
                UxPhase.P1_2_FLIP -> {
                    activity.ocrView.updatePhaseViews(false, true)
                }
                UxPhase.P2_OCR -> {
                    activity.ocrView.updatePhaseViews(false, true)
                    // 發布無障礙事件通知用戶進入 OCR 掃描
                    activity.ocrView.apply {
                        // Entering P2_OCR also speaks a localized prompt to screen readers and
                        // sends a window state change event, so accessibility services register
                        // the new scanning screen.
                        announceForAccessibility(activity.getString(R.string.sdk_ocr_a11y_enterOcrScan))
                        sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                    }
                }
                // The view keeps whatever the last handled phase set.
                UxPhase.P3_RESULT -> {
                    // 結果階段不變更畫面
                }
            }
        }
    }
}
