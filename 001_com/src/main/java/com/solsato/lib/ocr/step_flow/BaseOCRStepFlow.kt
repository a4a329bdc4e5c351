/*
 * Runs an OCR card-scanning step on camera frames. `prepareEngine` obtains the engine from the
 * model factory, and `start` initializes it with model paths, a full-frame UI size and a
 * horizontal card band, then overrides its thresholds. `run` samples frames from the analyzer,
 * runs the engine on a copy of each and uploads every frame it accepts, together with its sampled
 * index. When the engine reports a pass or `isLast` holds, the step stops and attaches the
 * engine's JSON report to that upload. `isEngineInitialized` keeps `stop` and `reset` from
 * stopping the engine twice or before `start` has initialized it.
 */
package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap
import android.util.Base64

import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.CardOCRDebugInfo
import com.solsato.enginelib.engine.CardOCRDebugInfoSetting
import com.solsato.enginelib.engine.CardOCRModelsPath
import com.solsato.enginelib.engine.CardOCRParams
import com.solsato.enginelib.engine.CardOCRResult
import com.solsato.enginelib.engine.CardOCRService
import com.solsato.enginelib.engine.CardOCRStatus
import com.solsato.enginelib.model.AuthmeImg
import com.solsato.enginelib.model.AuthmeRectFloat
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.lib.IMAGE_CAPTURE_SIZE
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.utils.toBase64

import java.io.IOException
import java.nio.ByteBuffer

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.withIndex

import timber.log.Timber

/**
 * Base StepFlow for OCR-based card scanning.
 *
 * Handles all engine lifecycle: create, init, exec, stop.
 * Subclasses only define which cardClass to use.
 */
abstract class BaseOCRStepFlow(
    repository: IOCRRepository,
    private val modelFactory: ModelFactory,
    private val analyzer: ImageAnalyzer,
) : StepFlow(repository) {

    /**
     * Its name is passed to `engine.init` as the card class string.
     */
    abstract val cardClass: Card.OCRRequestType
    override suspend fun prepareEngine() {
        engineService = modelFactory.prepareOCR()
    }

    override val animationState: Flow<AnimationState>? = null

    var engineService: CardOCRService? = null
    /**
     * Set only after `engine.init` returns 0, and cleared by `stop` and `reset`; repeated `stop`
     * calls leave the engine alone.
     */
    private var isEngineInitialized: Boolean = false
    /**
     * Written by `run` for every incoming frame, including frames that sampling drops, so
     * `handleCapture` uploads the newest frame on screen.
     */
    var currentBitmap: Bitmap? = null
    /**
     * Set by `init`; calling `reset` before `init` throws `UninitializedPropertyAccessException`.
     */
    private lateinit var remoteParams: InitScanParameter

    /**
     * The sampling rate in `run`: 2 gives one frame per 500 ms, and 0 or less turns sampling off.
     */
    override var fps: Int = 2

    override suspend fun init(remoteParams: InitScanParameter) {
        this.remoteParams = remoteParams
    }

    override suspend fun start() {
        isRunning = true

        // With no engine prepared, `start` only sets `isRunning`.
        engineService?.let { engine ->
            val models = CardOCRModelsPath().apply {
                ocr00 = engineService?.modelPath?.get(0) ?: ""
                ocr01 = engineService?.modelPath?.get(1) ?: ""
                ocr01fb = engineService?.modelPath?.get(2) ?: ""
                ocr03 = engineService?.modelPath?.get(3) ?: ""
            }
            val uiParams = ServiceUIParams().apply {
                mirror = false
                size = AuthmeSize(IMAGE_CAPTURE_SIZE.width, IMAGE_CAPTURE_SIZE.height)
                rect = AuthmeRectFloat(0F, 0F, 1F, 1F)
            }
            val cardRoi = ServiceROI().apply {
                // The ROI covers 5% to 95% of the width and 36% to 64% of the height, in
                // normalized coordinates.
                pointNumber = 4
                points[0].x = 0.05f; points[0].y = 0.36f  // 左上
                points[1].x = 0.95f; points[1].y = 0.36f  // 右上
                points[2].x = 0.95f; points[2].y = 0.64f  // 右下
                points[3].x = 0.05f; points[3].y = 0.64f  // 左下
            }

            Timber.d("[ROI Debug - ${cardType.name}] Init cardRoi: (${cardRoi.points[0].x}, ${cardRoi.points[0].y}) -> (${cardRoi.points[1].x}, ${cardRoi.points[1].y}) -> (${cardRoi.points[2].x}, ${cardRoi.points[2].y}) -> (${cardRoi.points[3].x}, ${cardRoi.points[3].y})")
            // With the points above, this logs about 90% ((0.95 - 0.05) * 100).
            Timber.d("[ROI Debug - ${cardType.name}] Width range: ${cardRoi.points[0].x} ~ ${cardRoi.points[1].x} = ${(cardRoi.points[1].x - cardRoi.points[0].x) * 100}% of screen")

            val ret = engine.init(models, uiParams, cardRoi, cardClass.name)
            // A non-zero code leaves `isEngineInitialized` false, so `stop` will not call into the
            // engine.
            if (ret != 0) throw IOException("Start OCR service failed: $ret")
            isEngineInitialized = true

            // Read the engine's current params, then override the thresholds
            val debugSetting = CardOCRDebugInfoSetting()
            val debugInfo = CardOCRDebugInfo()
            // Fills `debugInfo.params` directly, then asks for them again through the debug-info
            // call with `outputParams` set.
            engine.getParam(debugInfo.params)
            debugSetting.outputParams = true
            engine.getDebugInfo(debugSetting, debugInfo)
            val params = debugInfo.params
            params.idCardColorTh = 0f
            params.imageBlurTh = 750f
            params.imageReflectiveMaskTh = 0.025f
            params.imageReflectiveTriggerTh = 0.05f
            params.cardMatchTh = 0.3f
            params.cardClassificationTh = 0.62655f
            // The overrides apply only after a successful `init`; `reset` does not reapply them,
            // because only `start` does.
            engine.setParam(params)
        }


    }

    override suspend fun resume() {
        isRunning = true
    }

    override suspend fun pause() {
        isRunning = false
    }

    override suspend fun stop(): String? {
        isRunning = false
        if (isEngineInitialized) {
            engineService?.stop()
            // When the engine was never initialized, `jsonReport` keeps whatever value it held
            // before and is returned unchanged.
            jsonReport = engineService?.jsonReport
            isEngineInitialized = false
        }
        return jsonReport
    }

    override suspend fun reset() {
        super.reset()
        // Stops the engine without saving its report, unlike `stop`. `init` then stores the
        // parameters again but does not reinitialize the engine.
        if (isEngineInitialized) {
            engineService?.stop()
            isEngineInitialized = false
        }
        init(remoteParams)
    }

    override suspend fun finish(
        fraud: Boolean?,
        details: Map<String, String>,
        bitmapBase64: String?,
    ) {
        super.finish(fraud, details, bitmapBase64)
    }

    override val cardMatchRoi: FloatArray?
        get() = scanType.docType().cardRoi

    /**
     * Manual capture: stops the engine and uploads the frame on screen as the manual image, with
     * its index and the engine's report.
     */
    suspend fun handleCapture() {
        val bitmap = currentBitmap ?: return
        // Stopping first sets `isRunning` to false, so the running `run` flow ends at its next
        // frame.
        stop()
        // Only the type and the Base64 image are passed here; the recognition upload in `run` also
        // adds `index` and `report`.
        uploadImage(UploadImageType.Manual, bitmap.toBase64())
    }

    /**
     * Directly set imageBlurTh on the underlying OCR engine.
     */
    fun setBlurTh(th: Float) {
        engineService?.let { engine ->
            val params = CardOCRParams()
            engine.getParam(params)
            params.imageBlurTh = th
            engine.setParam(params)
        }
    }

    override fun run(): Flow<EngineRunResult> {
        val interval = if (fps > 0) 1000L / fps else 0L

        // `takeWhile` ends the flow for good once `isRunning` is false, so `resume` alone does not
        // restart a finished collection. `withIndex` is applied after sampling, so indexes count
        // sampled frames, not camera frames.
        return analyzer.bitmapFlow
            .takeWhile { isRunning }
            .onEach { currentBitmap = it }
            .let { if (interval > 0) it.sample(interval.toDuration(DurationUnit.MILLISECONDS)) else it }
            .withIndex()
            .mapNotNull {
                imageIndex = it.index
                // Uses `currentBitmap` rather than the sampled value, so the frame processed may
                // be newer than the one sampling picked.
                val bm = currentBitmap ?: return@mapNotNull null

                // The engine, the upload and the result all get this immutable copy, so later
                // frames written to `currentBitmap` do not change it.
                val copiedBm = bm.copy(bm.config ?: Bitmap.Config.ARGB_8888, false) ?: return@mapNotNull null
                val result = CardOCRResult()
                val startTime = System.nanoTime()
                val status = engineService?.exec(copiedBm, result) ?: return@mapNotNull null
                val elapsedMs = (System.nanoTime() - startTime) / 1_000_000f
                Timber.d("[OCR Perf] frame#${it.index} exec=%.1fms, status=${result.status}", elapsedMs)
                // A frame the engine rejects is dropped: it is neither uploaded nor emitted.
                if (status != 0) {
                    Timber.e("OCR engine exec failed: $status")
                    return@mapNotNull null
                }

                val ocrResult = EngineServiceResult.CardOCR(result)

                val additionalProperties: MutableMap<String, Any> = mutableMapOf()
                if (ocrResult.result.status == CardOCRStatus.CardOCR_Pass || isLast) {
                    // `stop` also clears `isRunning`, so this is the last frame the flow emits.
                    val report = stop()
                    // When encryption is on, the report is Base64-decoded into a string before it
                    // is attached.
                    val jsonContent = if (AuthMeCrypt.ocrShouldEncrypt) {
                        String(Base64.decode(report, Base64.DEFAULT))
                    } else {
                        report.orEmpty()
                    }
                    additionalProperties["report"] = jsonContent
                }
                additionalProperties["index"] = imageIndex
                uploadImage(
                    UploadImageType.Recognition,
                    copiedBm.toBase64(),
                    additionalProperties
                )
                // `cropImage` is read after the upload, and also after `stop` when this is the
                // final frame.
                EngineRunResult(ocrResult, copiedBm, cropImage)
            }.flowOn(Dispatchers.IO)
    }

    /**
     * Expects packed rows of 3 bytes per pixel in B, G, R order with no padding, so `data` needs
     * at least w*h*3 bytes or `ByteBuffer.get` throws.
     */
    private fun authmeImgToBitmap3ch(img: AuthmeImg?): Bitmap? {
        img ?: return null
        val data = img.data ?: return null

        val w = img.width
        val h = img.height
        val buf = ByteBuffer.wrap(data)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        for (y in 0 until h) {
            for (x in 0 until w) {
                val b = buf.get().toInt() and 0xFF
                val g = buf.get().toInt() and 0xFF
                val r = buf.get().toInt() and 0xFF
                // For example, bytes 0x10, 0x20, 0x30 give b=0x10, g=0x20, r=0x30, packed as the
                // opaque color 0xFF302010.
                val color = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                bmp.setPixel(x, y, color)
            }
        }
        return bmp
    }
    /**
     * Every read queries the engine again and builds a new bitmap, and it is null when no engine
     * exists.
     */
    val cropImage: Bitmap?
        get() = engineService?.let { engine ->
            val setting = CardOCRDebugInfoSetting().apply {
                this.outputCardImage = true
                // Asks the engine to write the card image into its own `debugImgCard` buffer,
                // which is then converted.
                this.cardImage = engine.debugImgCard
            }
            engine.getDebugInfo(setting, CardOCRDebugInfo())
            authmeImgToBitmap3ch(setting.cardImage)
        }
}
