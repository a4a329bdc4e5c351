/*
 * Runs machine-readable-zone (MRZ) scanning as one step of a scan flow. prepareEngine() gets an
 * MRZService from the model factory, and start() passes it model paths, full-frame UI parameters
 * and a match region, then tunes four detection thresholds. run() streams analyzer bitmaps at 2
 * fps while isRunning holds. stop(), finish() and reset() stop, free or re-arm the engine. init()
 * must run before reset(), because reset() re-reads the stored remote parameters.
 */
package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap

import com.solsato.enginelib.engine.MRZDebugInfo
import com.solsato.enginelib.engine.MRZDebugInfoSetting
import com.solsato.enginelib.engine.MRZModelsPath
import com.solsato.enginelib.engine.MRZService
import com.solsato.enginelib.model.AuthmeImg
import com.solsato.enginelib.model.AuthmeRectFloat
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.lib.IMAGE_CAPTURE_SIZE
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.model.domain.ServiceModelType
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.EngineRunResult

import java.io.IOException
import java.nio.ByteBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.withIndex


abstract class BaseMRZStepFlow(
    repository: IOCRRepository,
    private val modelFactory: ModelFactory,
    private val analyzer: ImageAnalyzer,
    private val serviceType: ServiceModelType = ServiceModelType.MRZ,
) : StepFlow(repository) {
    override suspend fun prepareEngine() {
        engineService = modelFactory.prepareMRZ(serviceType)
    }

    /**
     * Stays null until prepareEngine() runs; every later use goes through a null check, so without
     * an engine start() only sets isRunning and the other calls do nothing to the engine.
     */
    internal var engineService: MRZService? = null

    /**
     * This is lateinit and only init() assigns it, so calling reset() before init() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var remoteParams: InitScanParameter

    override val animationState: Flow<AnimationState>?
        get() = null

    private lateinit var path: MRZModelsPath
    private lateinit var uiParams: ServiceUIParams
    private lateinit var matchRoi: ServiceROI

    override var fps: Int = 2

    override suspend fun init(remoteParams: InitScanParameter) {
        this.remoteParams = remoteParams
    }

    /**
     * Each frame goes through RunResultCollector: the engine gets its own copy, the original is
     * uploaded, and stop() on success or the last frame clears isRunning, so takeWhile ends the
     * stream at the next frame.
     */
    override fun run(): Flow<EngineRunResult> =
        RunResultFlow(analyzer.bitmapFlow.takeWhile { isRunning }.withIndex(), this).flowOn(Dispatchers.IO)

    override suspend fun start() {
        isRunning = true
        if (engineService != null) {
            path = MRZModelsPath().apply {
                // Six model paths are read by position 0 to 5; the elvis fallback covers only a
                // null list or a null entry, not a list shorter than six.
                ocr00 = engineService?.modelPath?.get(0) ?: ""
                ocr01 = engineService?.modelPath?.get(1) ?: ""
                ocr01fb = engineService?.modelPath?.get(2) ?: ""
                ocr03 = engineService?.modelPath?.get(3) ?: ""
                mrz00 = engineService?.modelPath?.get(4) ?: ""
                mrz01 = engineService?.modelPath?.get(5) ?: ""
            }
            uiParams = ServiceUIParams().apply {
                this.mirror = false
                this.size = AuthmeSize(IMAGE_CAPTURE_SIZE.width, IMAGE_CAPTURE_SIZE.height)
                // Normalized coordinates, so (0, 0, 1, 1) means the whole captured frame.
                this.rect = AuthmeRectFloat(0f, 0f, 1.0f, 1.0f)
            }
            // The four corners run clockwise from top-left and mark a band from 7% to 93% of the
            // width and 33% to 67% of the height; on a 1000-wide frame, x spans 70 to 930.
            matchRoi = ServiceROI().apply {
                pointNumber = 4
                points[0].x = 0.07f
                points[0].y = 0.33f
                points[1].x = 0.93f
                points[1].y = 0.33f
                points[2].x = 0.93f
                points[2].y = 0.67f
                points[3].x = 0.07f
                points[3].y = 0.67f
            }
            // A nonzero code aborts start() with an IOException before the thresholds below are
            // applied.
            val errcode = engineService!!.init(path, uiParams, matchRoi)
            if (errcode != 0) {
                throw IOException("Start MRZ service failed: $errcode")
            }

            val debugInfoSetting = MRZDebugInfoSetting()
            val debugInfo = MRZDebugInfo()
            // Current engine parameters are read first and then written back with only four
            // thresholds changed, so every other setting keeps its engine value.
            engineService!!.getParam(debugInfo.params)
            debugInfoSetting.outputParams = true
            engineService!!.getDebugInfo(debugInfoSetting, debugInfo)
            debugInfo.params.imageReflectiveMaskTh = 0.025f
            debugInfo.params.imageReflectiveTriggerTh = 0.05f
            debugInfo.params.imageBlurTh = 1500f
            debugInfo.params.positionMatchTh = 0.5f
            engineService!!.setParam(debugInfo.params)
        }
    }

    override suspend fun resume() {
        isRunning = true
    }

    override suspend fun pause() {
        isRunning = false
    }

    /**
     * Clears isRunning so run()'s takeWhile ends the stream, then caches the engine's JSON report
     * and returns it.
     */
    override suspend fun stop(): String? {
        isRunning = false
        engineService?.stop()
        jsonReport = engineService?.jsonReport
        return jsonReport
    }

    override val cardMatchRoi: FloatArray?
        get() = scanType.docType().cardRoi

    override suspend fun finish(fraud: Boolean?, details: Map<String, String>, bitmapBase64: String?) {
        super.finish(fraud = fraud, details = details, bitmapBase64 = bitmapBase64)
        // The engine is freed after stopping, but engineService still holds the reference.
        engineService?.stop()
        engineService?.free()
    }

    override suspend fun reset() {
        super.reset()
        engineService?.stop()
        init(remoteParams)
    }

    /**
     * Asks the engine for its current card crop; this is null when there is no engine or the
     * returned image has no data.
     */
    val cropImage: Bitmap?
        get() {
            engineService?.let {
                val debugCardInfo = MRZDebugInfoSetting()
                val debugInfo = MRZDebugInfo()
                debugCardInfo.outputCardImage = true
                debugCardInfo.cardImage = it.debugImgCard
                it.getDebugInfo(debugCardInfo, debugInfo)
                return authmeImgToBitmap3ch(debugCardInfo.cardImage)
            } ?: return null
        }

    // Converts 3-channel BGR image data into an opaque ARGB bitmap.
    private fun authmeImgToBitmap3ch(img: AuthmeImg): Bitmap? {
        // Expects width*height*3 bytes in row-major order; a shorter array makes ByteBuffer.get
        // throw BufferUnderflowException.
        val pic = img.data ?: return null
        val wrap = ByteBuffer.wrap(pic)
        val bitmap = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        for (h in 0 until img.height) {
            for (w in 0 until img.width) {
                val b = wrap.get().toUByte().toInt()
                val g = wrap.get().toUByte().toInt()
                val r = wrap.get().toUByte().toInt()
                // Bytes come in B, G, R order. For example, b=0x10, g=0x20, r=0x30 gives 0x302010,
                // and OR with -0x1000000 (0xFF000000) makes it fully opaque: 0xFF302010.
                bitmap.setPixel(w, h, (r shl 16 or (g shl 8) or b) or -0x1000000)
            }
        }
        return bitmap
    }
}
