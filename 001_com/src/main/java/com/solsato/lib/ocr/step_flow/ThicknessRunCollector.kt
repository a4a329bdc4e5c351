/*
 * Processes each indexed frame of the thickness run. Each frame is passed through the engine, and
 * the resulting stage drives the shared animation state. The frame may be uploaded as an
 * attachment or a recognition image. On a pass, the image is cached and the flow is finished. The
 * engine result is then emitted downstream with the frame copy.
 */
package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap
import android.util.Base64
import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.IDCardAntiFraudResult
import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.OCRImageCache
import com.solsato.lib.ocr.OCRImageCacheType
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.utils.toBase64
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class ThicknessRunCollector(
    private val downstream: FlowCollector<EngineRunResult>,
    private val flow: JPNMyNumberCardThicknessFlow,
) : FlowCollector<IndexedValue<Bitmap>> {

    override suspend fun emit(value: IndexedValue<Bitmap>) {
        // 索引
        flow.imageIndex = value.index
        // original is used for uploads, the cache and finish, while the immutable copy goes to the
        // engine and downstream.
        val original = value.value

        // config 可能为 null, 此时用 ARGB_8888
        val safe = original.copy(
            original.config ?: Bitmap.Config.ARGB_8888,
            /* isMutable = */ false,
        )

        // 引擎推理, 没有引擎时不发出结果
        val result = IDCardAntiFraudResult()
        flow.idCardAntiFraudService?.exec(
            safe, result
        ) ?: return
        val data = EngineServiceResult.AntiFraud(result)
        var stageState = ""

        // UI
        val stage = data.result.stage
        Timber.d("stage: ${result.stage} status: ${result.status}")
        // Any stage other than Down yields STOP.
        flow._animationState.value = when (stage) {
            IDCardAntiFraudStage.Down -> {
                // stageState becomes "Pass" only when the stage is Down and the status is
                // IDCardFraud_Pass.
                if (result.status == IDCardAntiFraudStatus.IDCardFraud_Pass) {
                    stageState = "Pass"
                }
                AnimationState.TURN_DOWN
            }

            else -> {
                AnimationState.STOP
            }
        }

        if (stageState == "Pass") {
            // The passing frame is uploaded as AttachImage, encoded with toBase64(100).
            flow.uploadImage(UploadImageType.AttachImage, original.toBase64(100))
        } else {
            // On frames that do not pass, collectAllFrames decides, falling back to
            // AuthMe.isFullFrameEnabled() when it is null; even then, only key frames are
            // uploaded, as Recognition.
            if (flow.remoteParams?.fraud?.collectAllFrames ?: AuthMe.isFullFrameEnabled()) {
                if (result.isKeyFrame) {
                    flow.uploadImage(UploadImageType.Recognition, original.toBase64(85))
                }
            }
        }

        if (stageState == "Pass") {
            // This cached image is what JPNMyNumberCardThicknessFlow.finish uploads again as
            // AttachImage.
            OCRImageCache.put(
                type = OCRImageCacheType.THICKNESS,
                value = original.toBase64()
            )
            flow.finish(
                fraud = false,
                details = emptyMap(),
                bitmapBase64 = flow.thicknessFlowKey?.let {
                    AuthMeCrypt().encrypt(it, Base64.decode(original.toBase64(), Base64.DEFAULT))
                }
                    ?: original.toBase64()
            )
        }

        // This runs for every frame the engine processed, including the passing frame after finish
        // has completed.
        downstream.emit(
            EngineRunResult(
                engineResult = data,
                image = safe,
            ),
        )
    }
}
