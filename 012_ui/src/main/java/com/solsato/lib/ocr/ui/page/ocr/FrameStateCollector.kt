/*
 * Turns each frame detection state from the step flow into scan frame feedback. For every emission
 * the handler first sets the OCR view's frameDetected flag. Only when the activity's vOcrScope is
 * non-null does it then recolor the frame and reset its stroke width from
 * AuthMe.uiOption.scanFrame. Only FrameState.DETECTED counts as detected; every other state uses
 * the undetected color and the base width.
 */
package com.solsato.lib.ocr.ui.page.ocr

import android.graphics.Color

import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.FrameState
import com.solsato.lib.ocr.step_flow.StepFlow

import kotlinx.coroutines.flow.FlowCollector

/**
 * 負責收集 frameState（框內檢測狀態）的類別
 */
class FrameStateCollector(
    private val flow: StepFlow,
    private val activity: OCRActivity
) {

    /**
     * 收集 frameState 狀態流
     * 根據框內檢測狀態更新掃描框的顏色與寬度
     */
    suspend fun collectFrameState() {
        (flow as AntiFraudFlow).frameState.collect(FrameStateHandler(activity))
    }

    /**
     * 處理 FrameState 的收集器類別
     */
    private class FrameStateHandler(
        private val activity: OCRActivity
    ) : FlowCollector<FrameState> {

        override suspend fun emit(state: FrameState) {
            // 通知 ocrView 是否偵測到證件
            val hasCandidate = state == FrameState.DETECTED
            // This flag is set even when vOcrScope is null, so the view's detection flag does not
            // depend on the overlay existing.
            activity.ocrView.frameDetected = hasCandidate

            // 同時更新內部覆蓋的掃描框樣式 (vOcrScope)
            activity.vOcrScope?.apply {
                val frameColor = if (state == FrameState.DETECTED) {
                    AuthMe.uiOption.scanFrame.detectedColor
                } else {
                    AuthMe.uiOption.scanFrame.undetectedColor
                }

                val alpha = AuthMe.uiOption.scanFrame.opacity
                // Color.parseColor throws IllegalArgumentException for a color string it cannot
                // parse, and that exception ends this collection.
                val colorInt = Color.parseColor(frameColor)
                setFrameColorAndOpacity(colorInt, alpha)

                // 套用線寬
                // 如果style是cornered, 設定倍率為8倍來讓線條變"厚"
                val strokeWidth =
                    when (AuthMe.uiOption.scanFrame.style) {
                        "cornered" -> AuthMe.uiOption.scanFrame.width * 8f
                        else -> AuthMe.uiOption.scanFrame.detectedWidth
                    }
                // With style "cornered" and width 2, a detected frame gets 16 dp and an undetected
                // frame gets 2 dp. Any other style switches between detectedWidth and width.
                setScanFrameWidthDp(
                    if (state == FrameState.DETECTED) strokeWidth
                    else AuthMe.uiOption.scanFrame.width
                )
            }
        }
    }
}
