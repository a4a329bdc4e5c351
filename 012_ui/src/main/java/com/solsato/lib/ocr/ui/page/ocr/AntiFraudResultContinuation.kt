@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.enginelib.engine.IDCardAntiFraudResult

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Suspended state of the view model's anti-fraud result handling; resuming re-enters that handling.
 */
internal class  AntiFraudResultContinuation(
    private val viewModel: OCRViewModel,
    completion: Continuation<Any?>?,
): ContinuationImpl(completion = completion) {

    var result: Any? = null
    var antiFraudResult: IDCardAntiFraudResult? = null

    var state: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit to mark a resume, leaving the low bits to record the step to continue
        // from.
        state = state or Int.MIN_VALUE
        // Null is passed because the handler reads its saved values back from this continuation.
        return viewModel.handleAntiFraudResult(antiFraudResult = null, continuation = this)
    }
}
