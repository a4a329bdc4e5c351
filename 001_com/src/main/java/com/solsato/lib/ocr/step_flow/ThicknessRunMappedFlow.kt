/*
 * Each collect subscribes to the indexed bitmap upstream with a fresh ThicknessRunCollector, so
 * per-frame engine work runs inside the upstream collection and results reach the caller's
 * collector directly.
 */
package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap
import com.solsato.lib.ocr.template.EngineRunResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ThicknessRunMappedFlow(
    private val upstream: Flow<IndexedValue<Bitmap>>,
    private val flow: JPNMyNumberCardThicknessFlow,
) : Flow<EngineRunResult> {

    override suspend fun collect(collector: FlowCollector<EngineRunResult>) {
        upstream.collect(
            ThicknessRunCollector(
                downstream = collector,
                flow = flow,
            ),
        )
    }
}
