/*
 * Turns each indexed camera frame into an MRZ engine result. It records the frame index on the
 * shared BaseMRZStepFlow, runs the engine on a copy of the frame, uploads the original frame with
 * its index, and emits a result downstream.
 */
package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap
import android.util.Base64

import com.solsato.enginelib.engine.MRZRecogStatus
import com.solsato.enginelib.engine.MRZResult
import com.solsato.enginelib.engine.MRZStatus
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.utils.toBase64

import kotlin.collections.IndexedValue
import kotlin.text.Charsets

import kotlinx.coroutines.flow.FlowCollector

internal class RunResultCollector(
    private val collector: FlowCollector<EngineRunResult>,
    private val flow: BaseMRZStepFlow,
) : FlowCollector<IndexedValue<Bitmap>> {

    override suspend fun emit(value: IndexedValue<Bitmap>) {
        val frame = value.value
        flow.imageIndex = value.index
        // The copy keeps the frame's own config, or uses ARGB_8888 when that is null, and is
        // immutable; the engine reads this copy.
        val frameArgbBitmap = frame.copy(frame.config ?: Bitmap.Config.ARGB_8888, false)
        val result = MRZResult()
        // With no engine service the frame is dropped, and nothing is uploaded or emitted.
        val exec = flow.engineService?.exec(frameArgbBitmap, result) ?: return
        // A nonzero exec code also drops the frame before any upload.
        if (exec != 0) return
        val mrzResult = EngineServiceResult.MRZ(result, false)
        val customParameters = mutableMapOf<String, Any>()
        // Only an MRZ success whose check digits hold, or the last frame, calls flow.stop() and
        // attaches its Base64-decoded report.
        if ((result.status == MRZStatus.MRZ_Success && result.info.recogStatus == MRZRecogStatus.MRZ_Recog_Success) || flow.isLast) {
            customParameters["report"] =
                String(Base64.decode(flow.stop(), Base64.DEFAULT), Charsets.UTF_8)
        }
        customParameters["index"] = flow.imageIndex
        // The upload sends the original frame, while the result emitted below carries the copy.
        flow.uploadImage(UploadImageType.Recognition, frame.toBase64(), customParameters)
        // emit the copied frame rather than the cropped image.
        collector.emit(EngineRunResult(mrzResult, frameArgbBitmap, flow.cropImage))
    }
}
