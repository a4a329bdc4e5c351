/*
 * Runs an anti-fraud engine over camera frames for the JPN_DriverLicense_Thickness card type,
 * drives an animation state from the engine's stage, and finishes the step once the engine reports
 * a pass. prepareEngine obtains the service and init stores remote parameters; start must follow
 * both, configuring the service and setting isRunning so run() lets frames through. While a
 * service exists, each frame is copied, executed and wrapped in an EngineRunResult, and pass or
 * key frames are also uploaded. stop() halts the service and returns its JSON report.
 */
package com.solsato.lib.ocr.step_flow

import android.graphics.Bitmap
import android.util.Base64

import com.solsato.common.AuthMeCrypt
import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.enginelib.engine.IDCardAntiFraudModelsPath
import com.solsato.enginelib.engine.IDCardAntiFraudParams
import com.solsato.enginelib.engine.IDCardAntiFraudResult
import com.solsato.enginelib.engine.IDCardAntiFraudService
import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStageSetting
import com.solsato.enginelib.engine.IDCardAntiFraudStatus
import com.solsato.enginelib.model.AuthmeRectFloat
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.lib.AuthMe
import com.solsato.lib.IMAGE_CAPTURE_SIZE
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.OCRImageCache
import com.solsato.lib.ocr.OCRImageCacheType
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.utils.toBase64

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.withIndex

import timber.log.Timber

class JPNDriverLicenseThicknessFlow(
    repository: IOCRRepository,
    private val modelFactory: ModelFactory,
    private val analyzer: ImageAnalyzer,
) : BaseOCRStepFlow(repository, modelFactory, analyzer) {
    override val cardType = Card.OCRRequestType.JPN_DriverLicense_Thickness
    override val scanType = ScanType.JPN_DriverLicense

    /**
     * Read-only view of _animationState, which starts at STOP and is rewritten on every analysed
     * frame.
     */
    override val animationState: Flow<AnimationState>?
        get() = _animationState

    override var fps: Int = DEFAULT_FPS

    override val cardClass: Card.OCRRequestType = cardType

    private val _animationState = MutableStateFlow(AnimationState.STOP)

    /**
     * Stays null until prepareEngine runs; while null, runAnalyzing returns null for every frame
     * and start configures nothing.
     */
    private var idCardAntiFraudService: IDCardAntiFraudService? = null
    /**
     * Null until init; every read of it falls back to a local default.
     */
    private var remoteParams: InitScanParameter? = null

    override suspend fun prepareEngine() {
        idCardAntiFraudService = modelFactory.prepareAntiFraud()
    }

    override suspend fun init(remoteParams: InitScanParameter) {
        this.remoteParams = remoteParams
    }

    override fun run(): Flow<EngineRunResult> {
        // takeWhile ends the whole flow at the first frame that arrives while isRunning is false;
        // frames for which runAnalyzing returns null are dropped by mapNotNull.
        return analyzer.bitmapFlow.takeWhile { isRunning }
            .onEach { currentBitmap = it }
            .withIndex()
            .mapNotNull { (index, bitmap) ->
                runAnalyzing(bmp = bitmap, imageIndex = index)
            }
            .flowOn(Dispatchers.IO)
    }

    private suspend fun runAnalyzing(bmp: Bitmap, imageIndex: Int): EngineRunResult? {
        // withIndex counts from zero, so this is the position of the frame since run() was
        // collected.
        this.imageIndex = imageIndex

        // The engine and the returned result get this immutable copy, while uploads and caching
        // below encode the original bmp; a null config falls back to ARGB_8888.
        val bitmap = bmp.copy(bmp.config ?: Bitmap.Config.ARGB_8888, false)

        // A new result object is created for each frame and filled in place by exec.
        val idCardAntiFraudResult = IDCardAntiFraudResult()

        return idCardAntiFraudService?.let {
            it.exec(bitmap, idCardAntiFraudResult)

            val fraudResult = EngineServiceResult.AntiFraud(idCardAntiFraudResult)

            var result = ""
            val stage = fraudResult.result.stage

            Timber.d("stage: ${idCardAntiFraudResult.stage} status: ${idCardAntiFraudResult.status}")

            _animationState.value = when (stage) {
                IDCardAntiFraudStage.Down -> {
                    // Only the Down stage can pass. Every other stage sets STOP and never finishes.
                    if (idCardAntiFraudResult.status == IDCardAntiFraudStatus.IDCardFraud_Pass) {
                        result = "Pass"
                    }
                    AnimationState.TURN_DOWN
                }
                else -> AnimationState.STOP
            }

            // A pass uploads the frame at quality 100. Otherwise, if the remote collectAllFrames
            // flag (or AuthMe.isFullFrameEnabled() when it is null) is true, only key frames are
            // uploaded, at quality 85.
            if (result == "Pass") uploadImage(UploadImageType.AttachImage, bmp.toBase64(100))
            else if (remoteParams?.fraud?.collectAllFrames ?: AuthMe.isFullFrameEnabled()) {
                fraudResult.result.takeIf { serviceResult ->
                    serviceResult.isKeyFrame
                }?.run {
                    uploadImage(UploadImageType.Recognition, bmp.toBase64(85))
                }
            }

            // Pass
            if (result == "Pass") {
                // Cached before finish because this class's finish reads the THICKNESS entry back
                // and uploads it.
                OCRImageCache.put(OCRImageCacheType.THICKNESS, bmp.toBase64())

                // With a non-null thicknessFlowKey, the decoded image bytes are encrypted with
                // AuthMeCrypt before being handed to finish; without one, the plain base64 string
                // is passed.
                thicknessFlowKey?.let { key ->
                    finish(false, emptyMap(), AuthMeCrypt().encrypt(
                        key,
                        Base64.decode(bmp.toBase64(), Base64.DEFAULT)
                    ))
                } ?: finish(false, emptyMap(), bmp.toBase64())
            }

            // Returned for every frame, passing or not, so collectors see each engine result.
            EngineRunResult(
                engineResult = fraudResult,
                image = bitmap
            )
        }
    }

    override suspend fun start() {
        isRunning = true
        // With no remote fraud block, a default Fraud() supplies maxFps.
        val fraud = remoteParams?.fraud ?: InitScanParameter.Fraud()

        // Comes from the remote maxFps or the Fraud() default. stop() restores DEFAULT_FPS (2).
        fps = fraud.maxFps

        idCardAntiFraudService?.also { antiFraudService ->
            val paths = IDCardAntiFraudModelsPath().apply {
                ocr00 = idCardAntiFraudService?.modelPath?.get(0) ?: ""
                ocr01 = idCardAntiFraudService?.modelPath?.get(1) ?: ""
                ocr01fb = idCardAntiFraudService?.modelPath?.get(2) ?: ""
                idcardantifraud00 = idCardAntiFraudService?.modelPath?.get(3) ?: ""
                ocr03 = idCardAntiFraudService?.modelPath?.get(4) ?: ""
            }

            val uiParams = ServiceUIParams().apply {
                mirror = false
                size = AuthmeSize(IMAGE_CAPTURE_SIZE.width, IMAGE_CAPTURE_SIZE.height)
                rect = AuthmeRectFloat(0f, 0f, 1f, 1f)
            }

            // Only the Down stage is configured, which matches the single branch in runAnalyzing
            // that can pass.
            val stageSettings = IDCardAntiFraudStageSetting().apply {
                stageNum = 1
                stages = listOf(IDCardAntiFraudStage.Down)
            }

            // The four ROI points use the same x,y values, in the same order, as cardMatchRoi.
            val roi: ServiceROI = ServiceROI().apply {
                pointNumber = 4

                this.points[0].x = 0.067912124f
                this.points[0].y = 0.42981276f
                this.points[1].x = 0.9320879f
                this.points[1].y = 0.42981276f
                this.points[2].x = 0.8700519f
                this.points[2].y = 0.5701872f
                this.points[3].x = 0.12994805f
                this.points[3].y = 0.5701872f
            }

            // A non-zero init code aborts start with an IOException, so the thresholds and options
            // below are set only after a successful init.
            antiFraudService.init(paths, uiParams, roi, stageSettings).also {
                if (it != 0) {
                    throw IOException("Start Fraud service failed: $it")
                }

                // getParam fills the object with the service's current values first, so only the
                // four fields set below change.
                val fraudParams = IDCardAntiFraudParams().apply {
                    antiFraudService.getParam(this)
                }
                fraudParams.imageThicknessTh = 0.4f
                fraudParams.cardMatchTh = 0.5f
                fraudParams.cardDeformationTh = 18f
                // Without a remote totalTimeout, the engine times out after 40 seconds.
                fraudParams.timeoutSec = remoteParams?.fraud?.totalTimeout ?: 40
                antiFraudService.setParam(fraudParams)

                antiFraudService.setOption("thickness_detector", "enable")
                antiFraudService.setOption("ignore_card_type_checking", "enable")
            }
        }
    }

    override suspend fun resume() {
        // Only flips the flag; frames pass again only if the flow from run() is still being
        // collected.
        isRunning = true
    }

    override suspend fun pause() {
        isRunning = false
    }

    /**
     * The report is read after the service is stopped and kept in jsonReport before being
     * returned; with no service both are null.
     */
    override suspend fun stop(): String? {
        isRunning = false
        fps = DEFAULT_FPS
        idCardAntiFraudService?.stop()
        jsonReport = idCardAntiFraudService?.jsonReport
        return jsonReport
    }

    /**
     * Flat x,y pairs for four points; a new array is built on every read.
     */
    @Suppress("SpellCheckingInspection")
    override val cardMatchRoi: FloatArray
        get() = arrayOf(
            0.067912124f,
            0.42981276f,
            0.9320879f,
            0.42981276f,
            0.8700519f,
            0.5701872f,
            0.12994805f,
            0.5701872f,
        ).toFloatArray()

    /**
     * Uploads any cached THICKNESS image as AttachImage between the UploadingStart and
     * UploadingEnd events, the latter carrying the elapsed milliseconds, then delegates to the
     * base finish with the same arguments.
     */
    override suspend fun finish(
        fraud: Boolean?,
        details: Map<String, String>,
        bitmapBase64: String?
    ) {

        AuthmeEventTrackManager.trackDescription(AuthmeEventTracker.Description.UploadingStart)

        val startUploadTimestamp = System.currentTimeMillis()

        OCRImageCache.get(OCRImageCacheType.THICKNESS)?.also {
            uploadImage(UploadImageType.AttachImage, it)
        }

        AuthmeEventTrackManager.trackDescription(
            AuthmeEventTracker.Description.UploadingEnd,
            System.currentTimeMillis() - startUploadTimestamp
        )
        super.finish(fraud, details, bitmapBase64)
    }

    companion object {
        /**
         * Frame rate used before start and restored by stop.
         */
        private const val DEFAULT_FPS = 2
    }
}
