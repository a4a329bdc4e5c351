/*
 * Forwards each animation state from the step flow to the activity's OCR view so that it rotates
 * the card. collectAnimationState casts the flow to AntiFraudFlow, which throws for any other flow
 * type, and returns at once without collecting when its animationState stream is null.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.ocr.step_flow.AnimationState
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.StepFlow

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

/**
 * 負責收集 AnimationState（動畫狀態）的類別
 */
class AnimationStateCollector(
    private val flow: StepFlow,
    private val activity: OCRActivity
) {

    /**
     * 收集動畫狀態流
     * 當收到動畫狀態通知時，呼叫 ocrView 的翻轉卡片方法。
     */
    suspend fun collectAnimationState() {
        (flow as AntiFraudFlow).animationState?.collect(AnimationStateHandler(activity))
    }

    /**
     * 處理 AnimationState 狀態流的收集器類別
     */
    private class AnimationStateHandler(
        private val activity: OCRActivity
    ) : FlowCollector<AnimationState> {

        override suspend fun emit(animState: AnimationState) {
            handleAnimationState(animState)
        }

        /**
         * Runs inside the collecting coroutine, so each state is logged and rotateCard finishes
         * before the next state is taken.
         */
        private fun handleAnimationState(animState: AnimationState) {
            Timber.d("[OCRActivity Animation] Received $animState → calling rotateCard()")
            activity.ocrView.rotateCard(animState)
        }
    }
}
