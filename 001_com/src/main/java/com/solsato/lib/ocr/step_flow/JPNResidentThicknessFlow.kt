/*
 * Runs a card thickness check by passing camera frames through an anti-fraud engine that is set up
 * with a single Down stage, and finishes the step when the engine reports a pass. prepareEngine
 * gets the service from the model factory, init stores the remote scan parameters, and start needs
 * both: it reads them to initialize the service with model paths, UI size, a card quad and
 * thresholds. run maps each analyzer bitmap while isRunning is true, updates the animation state,
 * uploads pass or key frames and emits an EngineRunResult. stop halts the service and returns its
 * JSON report, while pause and resume only toggle isRunning.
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

internal class JPNResidentThicknessFlow(
    repository: IOCRRepository,
    private val modelFactory: ModelFactory,
    private val analyzer: ImageAnalyzer
) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType: Card.OCRRequestType = Card.OCRRequestType.JPN_ResidentCard_Thickness
    override val scanType: ScanType = ScanType.JPN_ResidentCard
    override val animationState: Flow<AnimationState>?
        get() = _animationState
    /**
     * Starts at 2, is replaced by the remote maxFps in start, and is reset to 2 in stop.
     */
    override var fps: Int = 2
    override val cardClass: Card.OCRRequestType = cardType

    /**
     * Starts at STOP, and run overwrites it on every processed frame.
     */
    private val _animationState = MutableStateFlow(AnimationState.STOP)
    private var remoteParams: InitScanParameter? = null
    /**
     * Stays null until prepareEngine runs; while it is null, run drops every frame and start skips
     * all engine setup.
     */
    private var idCardAntiFraudService: IDCardAntiFraudService? = null
    override suspend fun prepareEngine() {
        idCardAntiFraudService = modelFactory.prepareAntiFraud()
    }

    override suspend fun init(remoteParams: InitScanParameter) {
        this.remoteParams = remoteParams
    }

    override fun run(): Flow<EngineRunResult> {
        // Collection ends at the first bitmap that arrives while isRunning is false.
        return analyzer.bitmapFlow.takeWhile { isRunning }
            .onEach { currentBitmap = it }
            .withIndex()
            .mapNotNull { indexedBitmap ->
                imageIndex = indexedBitmap.index
                val source = indexedBitmap.value
                // The engine works on a copy, using ARGB_8888 when the source config is null,
                // while uploads and the cache use the untouched source.
                val bitmap = source.copy(source.config ?: Bitmap.Config.ARGB_8888, false)
                val result = IDCardAntiFraudResult()
                // mapNotNull discards the frame when no service has been prepared.
                val service = idCardAntiFraudService ?: return@mapNotNull null
                service.exec(bitmap, result)
                val fraudResult = EngineServiceResult.AntiFraud(result)
                var status = ""
                val stage = fraudResult.result.stage
                Timber.d("@@stage: ${result.stage} status: ${result.status}")
                // Only the Down stage with status IDCardFraud_Pass sets status to "Pass"; any
                // other stage switches the animation back to STOP.
                _animationState.value = when (stage) {
                    IDCardAntiFraudStage.Down -> {
                        if (result.status == IDCardAntiFraudStatus.IDCardFraud_Pass) {
                            status = "Pass"
                        }
                        AnimationState.TURN_DOWN
                    }
                    else -> AnimationState.STOP
                }
                // A passing frame is uploaded as AttachImage at quality 100. Otherwise key frames
                // go up as Recognition at quality 85 when collectAllFrames is true, or when that
                // value is absent and AuthMe full-frame mode is enabled.
                if (status == "Pass") {
                    uploadImage(UploadImageType.AttachImage, source.toBase64(100))
                } else if ((remoteParams?.fraud?.collectAllFrames ?: AuthMe.isFullFrameEnabled()) && result.isKeyFrame) {
                    // Key frames are uploaded for recognition when full-frame collection is enabled
                    uploadImage(UploadImageType.Recognition, source.toBase64(85))
                }
                if (status == "Pass") {
                    // finish reads this cached image back and uploads it again as AttachImage.
                    OCRImageCache.put(OCRImageCacheType.THICKNESS, source.toBase64())
                    // Encrypt the attached image when a thickness flow key is set
                    val attachImage = if (thicknessFlowKey != null) {
                        // The Base64 text is decoded back to raw bytes so that encryption runs on
                        // the image bytes rather than on their text form.
                        val bytes = Base64.decode(source.toBase64(), Base64.DEFAULT)
                        AuthMeCrypt().encrypt(thicknessFlowKey!!, bytes)
                    } else {
                        source.toBase64()
                    }
                    // Called for each passing frame, with fraud set to false and no details.
                    finish(false, emptyMap(), attachImage)
                }
                // The result is emitted for every frame the service processed, including a passing
                // one.
                EngineRunResult(fraudResult, bitmap)
            }.flowOn(Dispatchers.IO)

    }

    override suspend fun start() {
        isRunning = true
        // Without remote parameters, a default Fraud object supplies maxFps.
        val fraud = remoteParams?.fraud ?: InitScanParameter.Fraud()
        fps = fraud.maxFps


        idCardAntiFraudService?.let {
            val modelsPath = IDCardAntiFraudModelsPath().apply{
                // The five modelPath entries map by position to the five engine models, and a null
                // modelPath yields empty strings.
                ocr00 = idCardAntiFraudService?.modelPath?.get(0) ?: ""
                ocr01 = idCardAntiFraudService?.modelPath?.get(1) ?: ""
                ocr01fb = idCardAntiFraudService?.modelPath?.get(2) ?: ""
                idcardantifraud00 = idCardAntiFraudService?.modelPath?.get(3) ?: ""
                ocr03 = idCardAntiFraudService?.modelPath?.get(4) ?: ""
            }
            val uiParams = ServiceUIParams().apply {
                mirror = false
                size = AuthmeSize(
                    IMAGE_CAPTURE_SIZE.width, IMAGE_CAPTURE_SIZE.height
                )
                rect = AuthmeRectFloat(0f, 0f, 1f, 1f)
            }

            // Down is the only stage configured, and it is the stage run checks for a pass.
            val stageSetting = IDCardAntiFraudStageSetting().apply {
                stageNum = 1
                stages = listOf(IDCardAntiFraudStage.Down)
            }
            // The quad is a trapezoid: its top edge spans x 0.068 to 0.932 at y 0.430, and its
            // narrower bottom edge spans x 0.130 to 0.870 at y 0.570.
            val cardROI = ServiceROI().apply {
                pointNumber = 4
                // Points go top-left, top-right, bottom-right, bottom-left as x,y fractions.
                // cardMatchRoi returns the same values and must stay in sync.
                points[0].x = 0.067912124f
                points[0].y = 0.42981276f
                points[1].x = 0.9320879f
                points[1].y = 0.42981276f
                points[2].x = 0.8700519f
                points[2].y = 0.5701872f
                points[3].x = 0.12994805f
                points[3].y = 0.5701872f

            }
            val initCode = idCardAntiFraudService?.init(
                modelsPath,
                uiParams,
                cardROI,
                stageSetting
            )
            // A null code, meaning no service, or any nonzero code aborts start with an
            // IOException that carries the code.
            if (initCode == null || initCode != 0) {
                throw IOException("Start Fraud service failed: $initCode")
            }

            // The current engine parameters are read first, so only the four fields set below
            // change before they are written back.
            val params = IDCardAntiFraudParams()
            it.getParam(params)

            // These are fixed thresholds for thickness, card match and deformation; only the
            // timeout comes from the remote settings.
            params.imageThicknessTh = 0.4f
            params.cardMatchTh = 0.5f
            params.cardDeformationTh = 18f
            // Falls back to 40 seconds when the remote settings give no total timeout.
            params.timeoutSec = remoteParams?.fraud?.totalTimeout ?: 40
            it.setParam(params)

            // Turns on thickness detection and turns off card-type checking after the parameters
            // have been applied.
            it.setOption("thickness_detector", "enable")
            it.setOption("ignore_card_type_checking", "enable")
        }

    }


    override suspend fun resume() {
        isRunning = true
    }

    override suspend fun pause() {
        isRunning = false
    }

    /**
     * Stops the flow and resets fps before asking the service for its report.
     */
    override suspend fun stop(): String? {
        isRunning = false
        fps = 2
        idCardAntiFraudService?.stop()
        // The report is kept in jsonReport as well as returned; it is null if no service was ever
        // prepared.
        jsonReport = idCardAntiFraudService?.jsonReport
        return jsonReport
    }


    /**
     * The same quad as cardROI in start, flattened to x,y pairs in point order.
     */
    override val cardMatchRoi: FloatArray
        get() = arrayOf(
            0.067912124f,
            0.42981276f,
            0.9320879f,
            0.42981276f,
            0.8700519f,
            0.5701872f,
            0.12994805f,
            0.5701872f
        ).toFloatArray()

    /**
     * Wraps the upload of the cached thickness image in UploadingStart and UploadingEnd events,
     * then hands the arguments on to the base finish.
     */
    override suspend fun finish(
        fraud: Boolean?,
        details: Map<String, String>,
        bitmapBase64: String?
    ) {
        AuthmeEventTrackManager.trackDescription(AuthmeEventTracker.Description.UploadingStart)
        val startTime = System.currentTimeMillis()
        // With no cached image nothing is uploaded, but the end event is still tracked.
        OCRImageCache.get(OCRImageCacheType.THICKNESS)?.let { imageFile ->
            uploadImage(UploadImageType.AttachImage, imageFile)
        }
        // The elapsed time in milliseconds since startTime is recorded with the end event.
        AuthmeEventTrackManager.trackDescription(
            AuthmeEventTracker.Description.UploadingEnd,
            System.currentTimeMillis() - startTime
        )
        super.finish(fraud, details, bitmapBase64)
    }
}
