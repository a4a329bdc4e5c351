/*
 * Drives one face-liveness session: it loads the FAS engine model, opens a server session, feeds
 * camera frames to the engine, uploads chosen frames and the final report, then polls for the
 * verdict. Callers go create, then start, then run or runWithDepth per frame until a result
 * reaches the Done stage, then startUploadResult and getLivenessResult, and finally destroy. Work
 * inside withContext runs on the given executor, while uploadPreFile launches on the class's own
 * coroutineContext. The session id, frame counter, previous frame and isStart flag are mutable
 * state shared by every step.
 */
package com.solsato.lib.liveness

import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Base64
import com.solsato.common.AuthMeCrypt
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.enginelib.engine.AuthmeEngine
import com.solsato.enginelib.engine.FASDebugInfo
import com.solsato.enginelib.engine.FASDebugInfoSetting
import com.solsato.enginelib.engine.FASModelsPath
import com.solsato.enginelib.engine.FASParams
import com.solsato.enginelib.engine.FASResult
import com.solsato.enginelib.engine.FASService
import com.solsato.enginelib.engine.FASStage
import com.solsato.enginelib.engine.FASStageSetting
import com.solsato.enginelib.engine.FASStatus
import com.solsato.enginelib.model.AuthmeRectFloat
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.liveness.model.LivenessFrameFileRequest
import com.solsato.lib.liveness.model.LivenessMetaDataRequest
import com.solsato.lib.liveness.repository.LivenessRepository
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.model.domain.ServiceModelType
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import timber.log.Timber

/**
 * Liveness 檢測 Use Case
 *
 * 封裝 FASService (人臉活體偵測引擎) 和相關的 API 調用。
 *
 * @param executor 執行緒池（內部自動轉為 CoroutineDispatcher）
 * @param previewSize 預覽畫面尺寸
 * @param modelFactory AI 模型工廠
 * @param faceRepository 活體檢測 API 資料來源
 * @param coroutineContext 協程調度員（預設為 Dispatchers.IO，僅用於 launch）
 * @param displayDensity 螢幕顯示密度（用於轉換 dp 到 px）
 */
class LivenessUseCase(
    private val previewSize: AuthmeSize = AuthmeSize(),
    private val modelFactory: ModelFactory,
    private val faceRepository: LivenessRepository = LivenessFactory.getLivenessRepo(),
    executor: ExecutorService,
    override val coroutineContext: CoroutineContext = Dispatchers.IO,
    private val displayDensity: Float = 1f
) : CoroutineScope {

    /**
     * Set by prepareLiveness and passed to the engine in start; as a lateinit, it throws if read
     * before create has set it.
     */
    private lateinit var modelPath: FASModelsPath
    /**
     * Last frame that did not reach the Done stage; uploadPreFile sends it as a PNG.
     */
    private var preBitmap: Bitmap? = null
    /**
     * Guards uploadPreFile so the previous frame is sent at most once.
     */
    private var preImageUploaded: Boolean = false
    /**
     * Index for the next frame; start resets it to 0, and it grows by one for each processed frame
     * that does not reach Done.
     */
    internal var frameNumber = 0
    /**
     * Counts frame uploads that the repository reported as successful.
     */
    private var uploadedCount = 0
    /**
     * Gate for run and runWithDepth: set only at the end of a successful start, cleared by stop.
     */
    private var isStart = false
    /**
     * Server session id from start, sent with every frame, report and result request.
     */
    private var sessionID = ""
    /**
     * Session lifetime in seconds from start; startTimeoutDetection waits this long.
     */
    private var expiredIn = 0
    /**
     * Frame rate limit from the server, set by start; it becomes 2 when the response lacks it.
     */
    var fasMaxFps = 2

    /**
     * 從 Executor 轉換的 CoroutineDispatcher
     */
    private val dispatcher = executor.asCoroutineDispatcher()

    /**
     * 人臉 ROI 區域（歸一化座標）
     */
    private val _faceRect = MutableSharedFlow<RectF>()
    /**
     * Emits the normalized face ROI once per successful start. The flow keeps no replay, so
     * collectors that subscribe after start miss the value.
     */
    val faceRect: SharedFlow<RectF> = _faceRect.asSharedFlow()

    private var uploadTime: Long = 0L

    /**
     * Set by create, released and set to null by destroy; every engine call checks it for null.
     */
    private var fasService: FASService? = null
    /**
     * Stage order from the server; start refills it and hands this same list to the engine
     * settings.
     */
    private val stages = arrayListOf<FASStage>()
    /**
     * Poll attempts made so far by the current getLivenessResult call; reset to 0 before that call
     * returns.
     */
    private var retryCount = 0

    /**
     * 等待請求狀態時緩存的最後一幀上傳函數
     */
    var lastFrameUploadJob: (suspend () -> Boolean)? = null

    /**
     * 初始化活體檢測模型
     *
     * 應在背景執行緒中呼叫。
     */
    private suspend fun prepareLiveness() {
        Timber.tag("LivenessInit").d("========== Prepare Liveness Model ==========")

        // Prepare AI model
        val modelFiles = modelFactory.prepare(ServiceModelType.FAS)

        // createModel must return an FASService; any other type makes the cast throw, which create
        // turns into false.
        val modelService = modelFactory.createModel(ServiceModelType.FAS, modelFiles)
        fasService = modelService as FASService
        // The engine's first three model paths are copied into the path holder that start passes
        // to init.
        modelPath = FASModelsPath()
        modelPath.face00 = fasService?.modelPath?.get(0) ?: ""
        modelPath.face01 = fasService?.modelPath?.get(1) ?: ""
        modelPath.face02 = fasService?.modelPath?.get(2) ?: ""

        Timber.tag("LivenessInit").d("modelPath.face00: ${modelPath.face00}")
        Timber.tag("LivenessInit").d("modelPath.face01: ${modelPath.face01}")
        Timber.tag("LivenessInit").d("modelPath.face02: ${modelPath.face02}")
        Timber.tag("LivenessInit").d("============================================")
    }

    /**
     * 根據預覽尺寸和 ROI 配置計算橢圓 ROI 的歸一化座標
     *
     * @param previewSize 預覽畫面尺寸
     * @param roiParam ROI 配置參數（可選，預設使用標準參數）
     * @param densityDpi 螢幕顯示密度（dp 到 px 的轉換）
     * @return 橢圓 ROI 的歸一化座標 RectF（值域 0-1）
     */
    private fun calculateRoiRect(
        previewSize: AuthmeSize,
        roiParam: RoiParam = RoiParam(),
        densityDpi: Float = 1f
    ): RectF {
        Timber.d("📐 [ROI] Preview Size: ${previewSize.width}x${previewSize.height}")
        Timber.d("📐 [ROI] Display Density: $densityDpi")
        Timber.d("📐 [ROI] Params: widthRatio=${roiParam.widthRatio}, ratio=${roiParam.ratio}, offset=${roiParam.offsetDp}")

        // 計算橢圓 ROI 尺寸（px）
        val ellipseWidth = roiParam.widthRatio * previewSize.width
        // The height is ratio times the width, so the defaults give an oval taller than it is
        // wide. Example: a 1080x1920 preview with defaults gives a width of 756 px and a height of
        // 982.8 px.
        val ellipseHeight = roiParam.ratio * ellipseWidth

        // 轉換偏移量（dp → px）
        val offsetXPx = roiParam.offsetDp.first * densityDpi
        val offsetYPx = roiParam.offsetDp.second * densityDpi

        Timber.d("📐 [ROI] Ellipse: ${ellipseWidth}px x ${ellipseHeight}px")
        Timber.d("📐 [ROI] Offset: (${offsetXPx}px, ${offsetYPx}px)")

        // 橢圓中心點（考慮偏移）
        val centerX = previewSize.width / 2f + offsetXPx
        // Centered on the preview and shifted by the offset, which is converted from dp with the
        // density factor; with no offset, 1080x1920 gives a center of (540, 960).
        val centerY = previewSize.height / 2f + offsetYPx

        // 橢圓內切矩形邊界
        val left = centerX - ellipseWidth / 2
        // Bounding box of the ellipse; for the example, left 162, top 468.6, right 918, bottom
        // 1451.4 px. A large ellipse or offset can push it past the preview, and the normalized
        // values then leave 0–1.
        val top = centerY - ellipseHeight / 2
        val right = centerX + ellipseWidth / 2
        val bottom = centerY + ellipseHeight / 2

        Timber.d("📐 [ROI] Center: (${centerX}px, ${centerY}px)")
        Timber.d("📐 [ROI] Rect px: left=$left, top=$top, right=$right, bottom=$bottom")

        // 歸一化到 0-1（除以預覽尺寸）
        val result = RectF(
            left / previewSize.width,
            top / previewSize.height,
            right / previewSize.width,
            bottom / previewSize.height
        )

        Timber.d("📐 [ROI] Calculated ROI: $result")
        Timber.d("📐 [ROI] Center normalized: (${(left / previewSize.width + right / previewSize.width) / 2}, ${(top / previewSize.height + bottom / previewSize.height) / 2})")

        // Example result: (0.15, 0.244, 0.85, 0.756). The division is floating point, so a zero
        // preview dimension yields infinite or NaN coordinates rather than an exception.
        return result
    }

    /**
     * 計算預覽畫面位置
     *
     * @param imageSize 相機影像尺寸
     * @param previewSize 預覽畫面尺寸
     * @param previewInsets 預覽畫面安全區域
     * @return 預覽位置矩形（歸一化座標）
     */
    private fun calcPreviewPosition(
        imageSize: AuthmeSize,
        previewSize: AuthmeSize,
        previewInsets: RectF = RectF()
    ): AuthmeRectFloat {
        // The insets are added back so the fit below uses the full view size.
        val width = previewSize.width + previewInsets.left + previewInsets.right
        val height = previewSize.height + previewInsets.top + previewInsets.bottom
        val previewWidth: Float
        val previewHeight: Float
        // Scales the image to cover that area: when the image is relatively wider, the heights are
        // matched and the width overflows; otherwise the widths are matched and the height
        // overflows.
        if (imageSize.width.toFloat() / imageSize.height > width / height) {
            val zoom = imageSize.height / height
            previewWidth = imageSize.width / zoom
            previewHeight = height
        } else {
            val zoom = imageSize.width / width
            previewWidth = width
            previewHeight = imageSize.height / zoom
        }

        // Returns the visible window as fractions of the scaled image, narrowed again by the
        // insets. Example: a 720x1280 image and a 1080x2340 preview with no insets give a zoom of
        // about 0.547, a scaled width of about 1316.25, and roughly (0.090, 0, 0.910, 1).
        return AuthmeRectFloat(
            ((previewWidth - previewSize.width) / 2 + previewInsets.left) / previewWidth,
            ((previewHeight - previewSize.height) / 2 + previewInsets.top) / previewHeight,
            ((previewWidth + previewSize.width) / 2 - previewInsets.right) / previewWidth,
            ((previewHeight + previewSize.height) / 2 - previewInsets.bottom) / previewHeight,
        )
    }

    /**
     * 將字符串列表轉換為 FASStage 列表
     */
    private fun convertFasStagesToEnum(fasStages: List<String>): List<FASStage> {
        // Keeps the server's order and any duplicates; an empty list gives no stages, and an
        // unrecognized name throws, which makes start return false.
        return fasStages.map { stageName ->
            when(stageName) {
                "OpenMouth" -> FASStage.FAS_Stage_OpenMouth
                "CloseMouth" -> FASStage.FAS_Stage_CloseMouth
                "Done" -> FASStage.FAS_Stage_Done
                "Smile" -> FASStage.FAS_Stage_Smile
                "FaceScale" -> FASStage.FAS_Stage_FaceScale
                "Passive" -> FASStage.FAS_Stage_Passive
                else -> throw IllegalArgumentException("Unknown stage: $stageName")
            }
        }
    }

    /**
     * Pass status, at any stage.
     */
    private fun isPass(result: FASResult) = result.status == FASStatus.FAS_Pass

    /**
     * Done stage, whether the check passed or failed.
     */
    private fun isDone(result: FASResult) = result.stage == FASStage.FAS_Stage_Done

    /**
     * Passive stage with a final Pass or Failed status; run defers the upload of such a frame into
     * lastFrameUploadJob instead of sending it.
     */
    private fun isWaitForRequest(result: FASResult) = result.stage == FASStage.FAS_Stage_Passive && (result.status == FASStatus.FAS_Pass || result.status == FASStatus.FAS_Failed)

    /**
     * Failed status at the Done stage.
     */
    private fun isFailed(result: FASResult) = result.status == FASStatus.FAS_Failed && result.stage == FASStage.FAS_Stage_Done

    private fun uploadPreFile(number: Int) {
        // Launched in this class's own scope, not the caller's, so it runs on coroutineContext and
        // is not awaited by run. The previous frame was indexed number − 1 before the counter
        // moved on; for example, a failing frame 5 sends frame 4 as index 4.
        launch {
            val pre = preBitmap ?: return@launch
            if (preImageUploaded) return@launch
            // The flag is set before the upload, so a failed upload is not retried by a later
            // call.
            preImageUploaded = true
            uploadInfoFile(pre, number - 1, Bitmap.CompressFormat.PNG)
        }
    }

    /**
     * 根據 FAS 結果決定是否上傳幀
     *
     * 邏輯：
     * 1. 如果 AuthMe.isFullFrameEnabled() = true：上傳所有幀（不論 isKeyFrame）
     * 2. 如果 AuthMe.isFullFrameEnabled() = false：僅上傳 isKeyFrame = true 的幀
     *
     * @param fasResult FAS 檢測結果
     * @param scaledBitmap 縮放後的圖片
     * @param currentNumber 當前幀編號
     * @return 是否實際上傳了
     */
    internal suspend fun uploadFrameFileWithStage(
        fasResult: FASResult,
        scaledBitmap: Bitmap,
        currentNumber: Int
    ): Boolean {
        // Full-frame mode uploads every frame it is given; otherwise only frames the engine marked
        // as key frames are uploaded.
        val shouldUpload = if (AuthMe.isFullFrameEnabled()) {
            // 模式1: 完整模式 - 上傳所有幀
            true
        } else {
            // 模式2: 關鍵幀模式 - 僅上傳 key frame
            fasResult.isKeyFrame
        }

        if (shouldUpload) {
            return uploadInfoFile(scaledBitmap, currentNumber)
        }
        return false
    }

    private suspend fun uploadInfoFile(
        scaledBitmap: Bitmap,
        currentNumber: Int,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
    ): Boolean {
        // JPEG by default; uploadPreFile asks for PNG.
        val byteArray = compressBitmap(scaledBitmap, format)
        return uploadFrameFile(byteArray, currentNumber)
    }

    private suspend fun uploadFrameFile(imageData: ByteArray, number: Int): Boolean {
        val request = LivenessFrameFileRequest(
            id = sessionID,
            data = imageData,
            index = number
        )
        val result = faceRepository.uploadFrameFile(request)
        // onSuccess is inline, so this return leaves uploadFrameFile with true, and only
        // successful uploads are counted. A failure is logged and yields false without throwing.
        result.onSuccess {
            uploadedCount++
            return true
        }.onFailure { error ->
            Timber.d("liveness fail: ${error.message}")
        }
        return false
    }

    private fun compressBitmap(
        bitmap: Bitmap,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        quality: Int = 90
    ): ByteArray {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // Encodes the whole image into memory; quality 90 affects lossy formats such as JPEG,
        // while PNG ignores it.
        bitmap.compress(format, quality, byteArrayOutputStream)
        return byteArrayOutputStream.toByteArray()
    }

    /**
     * 初始化活體檢測模型 (公開方法)
     * @return 是否初始化成功
     */
    suspend fun create(): Boolean = withContext(dispatcher) {
        // Runs model preparation on the executor; any exception, including a failed cast, becomes
        // false instead of propagating. It must succeed before start can set anything up.
        runCatching { prepareLiveness() }.isSuccess
    }

    /**
     * 開始活體檢測
     * - 初始化服務
     * - 調用 API 開始活體檢測
     * - 配置引擎參數
     */
    suspend fun start(onError: (Throwable) -> Unit = {}): Boolean = withContext(dispatcher) {
        runCatching {
            // Without a loaded engine the block ends here: nothing is set up and isStart stays
            // false.
            val service = fasService ?: return@runCatching

            // Frame indices restart for each session.
            frameNumber = 0

            // 調用 API 開始活體檢測並取得 sessionId
            val response = faceRepository.init()
            // The error goes to onError here and is rethrown by getOrThrow below, so start then
            // returns false.
            response.onFailure {
                Timber.tag("LivenessInit").e(it, "Liveness init failed: ${it.message}")
                onError(it)
            }

            if (response.isSuccess) {
                val data = response.getOrNull()

                Timber.tag("LivenessInit").d("========== Liveness Init Response ==========")
                Timber.tag("LivenessInit").d("sessionId: ${data?.id}")
                Timber.tag("LivenessInit").d("expiredIn: ${data?.expiredIn} sec")
                Timber.tag("LivenessInit").d("shouldEncrypt: ${data?.shouldEncrypt}")
                Timber.tag("LivenessInit").d("parameters.fasThreshold: ${data?.parameters?.fasThreshold}")
                Timber.tag("LivenessInit").d("parameters.fasTimeout: ${data?.parameters?.fasTimeout}")
                Timber.tag("LivenessInit").d("parameters.fasMaxFps: ${data?.parameters?.fasMaxFps}")
                Timber.tag("LivenessInit").d("parameters.fasStages: ${data?.parameters?.fasStages}")
                Timber.tag("LivenessInit").d("parameters.pubKey: ${if (data?.parameters?.pubKey != null) "[EXISTS]" else "[NULL]"}")
                Timber.tag("LivenessInit").d("=============================================")

                // Missing fields fall back: expiredIn to 0 seconds, which makes
                // startTimeoutDetection return at once, and fasMaxFps to 2.
                this@LivenessUseCase.sessionID = data?.id ?: ""
                this@LivenessUseCase.expiredIn = data?.expiredIn ?: 0
                this@LivenessUseCase.fasMaxFps = data?.parameters?.fasMaxFps ?: 2
                val reportKey = data?.parameters?.pubKey
                AuthMeCrypt.livenessShouldEncrypt = data?.shouldEncrypt ?: false

                // When a key is present, AuthMeCrypt always stores it, but the engine gets the key
                // itself only when encryption is off.
                if (reportKey != null) {
                    if (AuthMeCrypt.livenessShouldEncrypt) {
                        AuthmeEngine.setReportKey("")
                    } else {
                        AuthmeEngine.setReportKey(reportKey)
                    }
                    AuthMeCrypt.setPubKey(reportKey)
                }
                AuthMeCrypt.livenessShouldEncrypt = data?.shouldEncrypt ?: false

                // Stages are replaced, not appended, so a repeated start does not build up old
                // stages.
                stages.clear()
                stages.addAll(convertFasStagesToEnum(data?.parameters?.fasStages ?: emptyList()))

                // Init Engine
                val uiParams = ServiceUIParams().apply {
                    isMirror = false
                    // The engine is told that frames are 720x1280 and not mirrored; the visible
                    // window inside them comes from calcPreviewPosition with this class's preview
                    // size.
                    size = AuthmeSize(720, 1280)
                    rect = calcPreviewPosition(size, previewSize)
                }

                val fasStageSettings = FASStageSetting().apply {
                    // The count and the list come from the same stages, so they always agree.
                    stageNum = this@LivenessUseCase.stages.size
                    this.stages = this@LivenessUseCase.stages
                }

                Timber.tag("LivenessInit").d("========== Engine Init Params ==========")
                Timber.tag("LivenessInit").d("uiParams.isMirror: ${uiParams.isMirror}")
                Timber.tag("LivenessInit").d("uiParams.size: ${uiParams.size.width}x${uiParams.size.height}")
                Timber.tag("LivenessInit").d("uiParams.rect: ${uiParams.rect}")
                Timber.tag("LivenessInit").d("fasStageSettings.stageNum: ${fasStageSettings.stageNum}")
                Timber.tag("LivenessInit").d("fasStageSettings.stages: ${fasStageSettings.stages}")
                Timber.tag("LivenessInit").d("========================================")

                // Engine init must come before the parameter read and write below.
                service.init(modelPath, uiParams, fasStageSettings)

                // Set params
                val fasParams = FASParams()
                // Reads the engine's current parameters first, so only the three fields set next
                // change, and the rest are written back unchanged.
                service.getParam(fasParams)

                fasParams.apply {
                    // Uses the server's threshold and timeout when given, else 0.80 and 60
                    // seconds; miniFasTh is always 0.60.
                    fasTh = data?.parameters?.fasThreshold?.toFloat() ?: 0.80f
                    miniFasTh = 0.60f
                    timeoutSec = data?.parameters?.fasTimeout ?: 60
                }

                Timber.tag("LivenessInit").d("========== Engine Set Params ==========")
                Timber.tag("LivenessInit").d("fasParams.fasTh: ${fasParams.fasTh}")
                Timber.tag("LivenessInit").d("fasParams.miniFasTh: ${fasParams.miniFasTh}")
                Timber.tag("LivenessInit").d("fasParams.timeoutSec: ${fasParams.timeoutSec}")
                Timber.tag("LivenessInit").d("=======================================")

                service.setParam(fasParams)
                service.getParam(FASParams())

                // Debug info
                val infoSettings = FASDebugInfoSetting()
                val debugInfo = FASDebugInfo()
                infoSettings.outputServiceUIParams = true
                infoSettings.outputFaceROI = true
                infoSettings.outputParams = true
                infoSettings.outputOption = true
                infoSettings.outputStageSetting = true
                infoSettings.option = "algo_log"

                // Requests engine debug output for UI params, face ROI, parameters, option and
                // stage settings, with the option string algo_log.
                service.getDebugInfo(infoSettings, debugInfo)

                // 計算歸一化的 ROI 座標並 emit（值域 0-1）
                val roiNormalized = calculateRoiRect(previewSize, RoiParam(), displayDensity)
                // Uses the default RoiParam and the display density; emit waits until every
                // current collector has received the value.
                _faceRect.emit(roiNormalized)
            }

            // 初始化失敗時拋出例外
            response.getOrThrow()
            // Reached only after a successful init response, so run and runWithDepth stay inert
            // after any failure.
            isStart = true
        }.isSuccess
    }

    suspend fun startTimeoutDetection(): Boolean {
        return withContext(dispatcher) {
            // Suspends for the session lifetime; for example, expiredIn 300 waits 300000 ms.
            // Cancelling the caller ends the wait with a CancellationException instead of
            // returning true.
            delay(expiredIn * 1000L)
            true
        }
    }

    /**
     * 停止活體檢測
     */
    fun stop() {
        // Only blocks further frame processing; the engine keeps running until stopService.
        isStart = false
    }

    fun stopService() {
        // Stops the engine but keeps the instance, from which startUploadResult later reads the
        // report.
        fasService?.stop()
    }
    /**
     * 停止並清理資源
     */
    suspend fun destroy() {
        withContext(dispatcher) {
            Timber.tag("LivenessDebug").d("destroy() called - releasing FASService")
            // End event tracking session
            AuthmeEventTrackManager.endSession()
            // After this, fasService is null, so start, run and startUploadResult do no engine
            // work until create runs again.
            fasService?.free()
            fasService = null
            Timber.tag("LivenessDebug").d("FASService released")
        }
    }

    /**
     * 上傳最終結果
     */
    suspend fun startUploadResult(): Boolean {
        // Frame handling and the engine are stopped before the report is read, so run no longer
        // processes frames.
        stop()
        stopService()
        val liveness = fasService ?: return false
        // A missing engine or report returns false without making a request.
        val report = liveness.jsonReport ?: return false
        // With encryption on, the report is Base64-decoded into UTF-8 text before sending;
        // otherwise it is sent as is.
        return faceRepository.uploadMetaData(LivenessMetaDataRequest(
            id = sessionID,
            data = if(AuthMeCrypt.livenessShouldEncrypt) String(Base64.decode(report, Base64.DEFAULT), Charsets.UTF_8)  else report,
        ))
    }

    suspend fun getLivenessResult(): AuthMeResult.LivenessResponse? {
        // Polls at most three times, 2 seconds apart; a failed request counts the same as any
        // state other than Done. Example: two misses and then Done return after about 4 seconds,
        // while three misses return an empty LivenessResponse.
        while (true) {
            val resultRequest = faceRepository.getResult(id = sessionID)
            val data = resultRequest.getOrNull()
            if (data?.state == "Done") {
                // retryCount is reset on both exits, so the next call starts with a full set of
                // attempts.
                retryCount = 0
                return data
            } else {
                if (retryCount < 2) {
                    retryCount++
                    delay(2_000)
                } else {
                    retryCount = 0
                    return AuthMeResult.LivenessResponse()
                }
            }
        }
    }

    /**
     * 執行帶深度圖的 Liveness 檢測
     *
     * @param imageBitmap 相機原圖
     * @param depthImageBitmap 深度圖
     * @return FasRunResult 檢測結果，未開始或服務不存在時為 null
     */
    suspend fun runWithDepth(imageBitmap: Bitmap, depthImageBitmap: Bitmap): FasRunResult? {
        return withContext(dispatcher) {
            // Returns null before start has succeeded or after stop.
            if (!isStart) return@withContext null
            val fasResult = FASResult()

            val service = fasService ?: return@withContext null
            // The engine fills fasResult in place from the image and the depth map.
            service.execWithDepth(imageBitmap, depthImageBitmap, fasResult)

            if (!isDone(fasResult)) {
                // This launch is a child of the surrounding withContext, so the call does not
                // return until the upload finishes. Unlike in run, the Done frame is not uploaded.
                launch {
                    uploadFrameFileWithStage(fasResult, imageBitmap, frameNumber)
                }
            }
            // 僅在成功或完成時 compress（失敗時不需要）
            val byteArray = if (isPass(fasResult)) compressBitmap(imageBitmap) else null

            // On Done, the frame is compressed even if it did not pass, so the result always
            // carries image bytes; the counter and preBitmap stay unchanged.
            if (isDone(fasResult)) {
                this@LivenessUseCase.stop()
                this@LivenessUseCase.stopService()
                return@withContext FasRunResult(fasResult, byteArray ?: compressBitmap(imageBitmap))
            } else {
                if (isFailed(fasResult)) {
                    uploadPreFile(frameNumber)
                    this@LivenessUseCase.stop()
                    this@LivenessUseCase.stopService()
                }
                // This frame becomes the previous frame for uploadPreFile, and the next frame gets
                // the following index.
                preBitmap = imageBitmap
                frameNumber++
                return@withContext FasRunResult(fasResult, byteArray)
            }

        }
    }


    /**
     * 執行 Liveness 檢測
     *
     * @param imageBitmap 相機圖片
     * @return FasRunResult 檢測結果，未開始或服務不存在時為 null
     */
    suspend fun run(imageBitmap: Bitmap): FasRunResult? {
        return withContext(dispatcher) {
            // ========== 總時間測量開始 (Total Runtime Measurement) ==========
            val runtimeStart = System.nanoTime()
            // The start time is taken before this check, but a stopped session returns null
            // without logging.
            if (!isStart) return@withContext null

            val fasResult = FASResult()

            // ========== 引擎執行時間測量 (Engine Execution Measurement) ==========
            val engineStart = System.nanoTime()
            // Only the nullness of the return is used: null means there is no engine, and run then
            // returns null after the logs.
            val executionCode = fasService?.exec(imageBitmap, fasResult)
            val engineElapsedMs = (System.nanoTime() - engineStart) / 1_000_000f

            // ========== 效能監控日誌 (Performance Monitoring) ==========
            Timber.tag("Authme").d("========== 引擎處理效能 (Engine Performance) ==========")
            Timber.tag("Authme").d("引擎執行時間 (Engine Exec): ${String.format("%.2f", engineElapsedMs)}ms")
            Timber.tag("Authme").d("當前幀編號 (Frame Number): $frameNumber")
            Timber.tag("Authme").d("引擎狀態 (Status): ${fasResult.status}")
            Timber.tag("Authme").d("引擎階段 (Stage): ${fasResult.stage}")
            Timber.tag("Authme").d("是否為關鍵幀 (Is Key Frame): ${fasResult.isKeyFrame}")
            // ========== 效能監控日誌結束 ==========

            if (executionCode != null) {
                // ========== 控制流說明 (Control Flow Explanation) ==========
                // 步驟 1: 根據 isFullFrameEnabled 決定是否上傳
                //   - 如果 isFullFrameEnabled = true: 所有幀都上傳 (uploadFrameFileWithStage 內部處理)
                //   - 如果 isFullFrameEnabled = false: 僅上傳 isKeyFrame = true 的幀 (uploadFrameFileWithStage 內部處理)
                //   - 等待請求狀態時不立即上傳
                if (!isWaitForRequest(fasResult)) {
                    // This is a child of the withContext block, so run waits for the upload before
                    // returning; unlike in runWithDepth, a Done frame is uploaded too.
                    launch {
                        uploadFrameFileWithStage(fasResult, imageBitmap, frameNumber)
                    }
                }

                // 步驟 2: 僅在 PASS 時 compress (失敗時不需要 compress)
                // =========================================================
                val byteArray = if (isPass(fasResult)) compressBitmap(imageBitmap) else null

                // 等待請求狀態時緩存最後一幀的上傳函數
                if (isWaitForRequest(fasResult)) {
                    // The index is copied now because frameNumber is incremented below, before the
                    // caller may invoke the job. Each later waiting frame replaces the job, so
                    // only the latest one is kept.
                    val capturedFrameNumber = frameNumber
                    lastFrameUploadJob = { uploadFrameFileWithStage(fasResult, imageBitmap, capturedFrameNumber) }
                }

                // 步驟 3: 返回 FASResult (包含 isKeyFrame) 和 byteArray (可能為 null)
                if (isDone(fasResult)) {
                    // 檢測完成 - 回傳最終照片
                    this@LivenessUseCase.stop()
                    this@LivenessUseCase.stopService()
                    // A Done result always includes bytes, and the frame is compressed here when
                    // it did not pass; frameNumber and preBitmap are not updated for it.
                    return@withContext FasRunResult(fasResult, byteArray ?: compressBitmap(imageBitmap))
                } else if (isFailed(fasResult)) {
                    // 檢測失敗 - 上傳前一幀的照片
                    uploadPreFile(frameNumber)
                    this@LivenessUseCase.stop()
                    this@LivenessUseCase.stopService()
                }

                // Set only for frames that are not Done, so uploadPreFile can send it after a
                // later failure.
                preBitmap = imageBitmap
                val runtimeElapsedMs = (System.nanoTime() - runtimeStart) / 1_000_000f
                frameNumber++

                // ========== 總時間測量結束 (Total Runtime Measurement End) ==========
                Timber.tag("Authme").d("run() 總時間 (Total run() time): ${String.format("%.2f", runtimeElapsedMs)}ms")
                Timber.tag("Authme").d("======================================================")

                // Bytes are present only for a Pass; for other statuses the image data is null.
                return@withContext FasRunResult(fasResult, byteArray)
            }

            return@withContext null
        }
    }

}
