/*
 * Runs the thickness-check step of a Japanese ID card scan through the anti-fraud engine service.
 * prepareEngine obtains the service and init stores the remote scan parameters, and start needs
 * both: it marks the step running, takes fps from the fraud parameters, initialises the engine
 * with model paths, a full-frame view, a single Down stage and the card ROI, and then applies
 * thresholds and options. run feeds analyzer frames to ThicknessRunMappedFlow, whose collector
 * reads and writes this object's state. pause and resume toggle isRunning, stop returns the engine
 * report, and finish uploads the cached thickness image before the base-class finish.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.enginelib.engine.IDCardAntiFraudModelsPath
import com.solsato.enginelib.engine.IDCardAntiFraudParams
import com.solsato.enginelib.engine.IDCardAntiFraudService
import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStageSetting
import com.solsato.enginelib.model.AuthmeRectFloat
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.lib.IMAGE_CAPTURE_SIZE
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.ocr.OCRImageCache
import com.solsato.lib.ocr.OCRImageCacheType
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.flow.ImageAnalyzer
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.ocr.template.ScanType
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.withIndex

class JPNMyNumberCardThicknessFlow(
    repository: IOCRRepository,
    private val modelFactory: ModelFactory,
    private val analyzer: ImageAnalyzer,
) : BaseOCRStepFlow(repository, modelFactory, analyzer) {

    override val cardType: Card.OCRRequestType = Card.OCRRequestType.JPN_IDCard_Thickness
    override val scanType: ScanType = ScanType.JPN_IDCard
    override val animationState: Flow<AnimationState>?
        get() = _animationState
    /**
     * Starts at 2; start overwrites it with the fraud maxFps and stop puts it back to 2.
     */
    override var fps: Int = 2

    /**
     * ThicknessRunCollector writes this on every processed frame, setting TURN_DOWN or STOP;
     * outside code reads it through animationState.
     */
    internal val _animationState = MutableStateFlow(AnimationState.STOP)
    /**
     * Null until prepareEngine runs; while null, start skips all engine setup and the collector
     * emits nothing.
     */
    internal var idCardAntiFraudService: IDCardAntiFraudService? = null
    /**
     * Set by init; start and the collector read its fraud section and fall back to defaults when
     * it is absent.
     */
    internal var remoteParams: InitScanParameter? = null

    override suspend fun prepareEngine() {
        idCardAntiFraudService = modelFactory.prepareAntiFraud()
    }

    override suspend fun init(remoteParams: InitScanParameter) {
        this.remoteParams = remoteParams
    }

    /**
     * takeWhile ends the stream at the first frame that arrives while isRunning is false. Each
     * frame passing through is stored in currentBitmap and paired with its index from 0. The
     * upstream work runs on Dispatchers.IO.
     */
    override fun run(): Flow<EngineRunResult> = ThicknessRunMappedFlow(
        upstream = analyzer
            .bitmapFlow
            .takeWhile { isRunning }
            .onEach { currentBitmap = it }
            .withIndex(),
        flow = this,
    )
        .flowOn(Dispatchers.IO)

    override suspend fun start() {
        isRunning = true
        // Without init, a default Fraud() supplies maxFps.
        val params = remoteParams?.fraud ?: InitScanParameter.Fraud()
        this.fps = params.maxFps

        idCardAntiFraudService?.let {
            var ret: Int

            val modelsPath = IDCardAntiFraudModelsPath()
            // Model paths are read by fixed position 0 to 4; a missing entry becomes
            // "".
            modelsPath.ocr00 = it.modelPath?.get(0) ?: ""
            modelsPath.ocr01 = it.modelPath?.get(1) ?: ""
            modelsPath.ocr01fb = it.modelPath?.get(2) ?: ""
            modelsPath.idcardantifraud00 = it.modelPath?.get(3) ?: ""
            modelsPath.ocr03 = it.modelPath?.get(4) ?: ""

            // A rect from 0 to 1 on both axes, unmirrored, covers the whole IMAGE_CAPTURE_SIZE
            // frame.
            val params = ServiceUIParams()
            params.mirror = false
            params.size = AuthmeSize(IMAGE_CAPTURE_SIZE.width, IMAGE_CAPTURE_SIZE.height)
            params.rect = AuthmeRectFloat(0f, 0f, 1f, 1f)

            val settings = IDCardAntiFraudStageSetting()
            // Only the Down stage is configured, and the collector maps it to TURN_DOWN.
            settings.stageNum = 1
            settings.stages = listOf(IDCardAntiFraudStage.Down)

            val cardROI = ServiceROI()
            cardROI.pointNumber = 4
            // cardMatchRoi is read as four x,y pairs in order: indices 0 and 1 give the first
            // point, and so on up to 6 and 7 for the fourth.
            cardROI.points[0].x = cardMatchRoi[0]
            cardROI.points[0].y = cardMatchRoi[1]
            cardROI.points[1].x = cardMatchRoi[2]
            cardROI.points[1].y = cardMatchRoi[3]
            cardROI.points[2].x = cardMatchRoi[4]
            cardROI.points[2].y = cardMatchRoi[5]
            cardROI.points[3].x = cardMatchRoi[6]
            cardROI.points[3].y = cardMatchRoi[7]

            // A non-zero result aborts start with an IOException carrying the code, even though
            // isRunning is already true.
            ret = it.init(modelsPath, params, cardROI, settings)
            if (ret != 0) {
                throw IOException("Start Fraud service failed: $ret")
            }

            // getParam fills fraudParams with the engine's current values, so setParam changes
            // only the four fields set below.
            val fraudParams = IDCardAntiFraudParams()
            it.getParam(fraudParams)
            fraudParams.imageThicknessTh = 0.40f
            fraudParams.cardMatchTh = 0.50f
            fraudParams.cardDeformationTh = 18.00f
            // The total timeout comes from the remote fraud parameters and is 40 when they are
            // absent.
            fraudParams.timeoutSec = remoteParams?.fraud?.totalTimeout ?: 40
            it.setParam(fraudParams)

            ret = it.setOption("thickness_detector", "enable")
            ret = it.setOption("ignore_card_type_checking", "enable")
        }
    }

    override suspend fun resume() {
        isRunning = true
    }

    override suspend fun pause() {
        isRunning = false
    }

    /**
     * Returns the engine report and caches it in jsonReport; returns null when
     * idCardAntiFraudService is null.
     */
    override suspend fun stop(): String? {
        // Clearing the flag makes the takeWhile in run end the frame stream when the next frame
        // arrives.
        isRunning = false
        fps = 2
        idCardAntiFraudService?.stop()
        return idCardAntiFraudService?.jsonReport.also {
            this.jsonReport = it
        }
    }

    override val cardClass: Card.OCRRequestType
        get() = Card.OCRRequestType.JPN_IDCard_Thickness

    /**
     * The getter builds a new eight-value array on every access, and start reads it pairwise as
     * points.
     */
    override val cardMatchRoi: FloatArray
        get() = floatArrayOf(
            0.067912124f,
            0.42981276f,
            0.9320879f,
            0.42981276f,
            0.8700519f,
            0.5701872f,
            0.12994805f,
            0.5701872f
        )

    /**
     * The UploadingEnd event carries the milliseconds elapsed since UploadingStart. If no
     * THICKNESS image is cached, the upload is skipped, but both events are still tracked and
     * super.finish still runs.
     */
    override suspend fun finish(
        fraud: Boolean?,
        details: Map<String, String>,
        bitmapBase64: String?,
    ) {
        AuthmeEventTrackManager.trackDescription(AuthmeEventTracker.Description.UploadingStart)
        val start = System.currentTimeMillis()

        OCRImageCache.get(OCRImageCacheType.THICKNESS)?.let {
            uploadImage(UploadImageType.AttachImage, it)
        }
        AuthmeEventTrackManager.trackDescription(
            start = System.currentTimeMillis() - start,
            description = AuthmeEventTracker.Description.UploadingEnd
        )
        super.finish(
            fraud = fraud,
            details = details,
            bitmapBase64 = bitmapBase64
        )
    }
}
