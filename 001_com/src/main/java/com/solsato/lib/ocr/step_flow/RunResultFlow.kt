/*
 * Adapts a flow of indexed bitmaps into a flow of engine run results; each collection collects the
 * upstream afresh through a new RunResultCollector bound to the same step flow.
 */
package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap

import com.solsato.lib.ocr.template.EngineRunResult

import kotlin.collections.IndexedValue

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunResultFlow(
    private val upstream: Flow<IndexedValue<Bitmap>>,
    private val flow: BaseMRZStepFlow,
) : Flow<EngineRunResult> {

    override suspend fun collect(collector: FlowCollector<EngineRunResult>) {
        upstream.collect(RunResultCollector(collector, flow))
    }
}
