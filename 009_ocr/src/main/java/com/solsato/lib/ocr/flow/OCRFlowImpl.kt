/*
 * Runs a multi-step document capture session. initScan reads the scan id, expiry, manual-capture
 * delay, scan parameters and encryption settings from the repository. setSteps turns step
 * configurations into StepFlow objects through the factory and prepares their engines. runStep
 * then sets up, initializes and starts the step at currentStepIndex, and maps its engine results,
 * marking status Done and caching images on a pass. nextStep and previousStep move the index and
 * clear alreadyInit so the next runStep does a full setup. initScan should precede setSteps, since
 * the factory receives scanId at creation.
 */
package com.solsato.lib.ocr.flow

import android.graphics.Bitmap

import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.AuthmeEngine
import com.solsato.enginelib.engine.CardOCRStatus
import com.solsato.enginelib.engine.IDCardAntiFraudStatus
import com.solsato.enginelib.engine.MRZField
import com.solsato.enginelib.engine.MRZRecogStatus
import com.solsato.enginelib.engine.MRZStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.model.domain.ModelFactoryImpl
import com.solsato.lib.ocr.OCRImageCache
import com.solsato.lib.ocr.OCRImageCacheType
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.data.api.request.RecognizeBody
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.extension.getModelRepository
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.solsato.lib.ocr.repository.RecognizeResponse
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.BaseMRZStepFlow
import com.solsato.lib.ocr.step_flow.BaseNFCStepFlow
import com.solsato.lib.ocr.step_flow.OCRStepFlowFactory
import com.solsato.lib.ocr.step_flow.OCRStepFlowFactoryImpl
import com.solsato.lib.ocr.step_flow.StepFlow
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.EngineRunResult
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.utils.toBase64
import com.solsato.lib.utils.toBytes
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * The primary constructor takes Lazy providers, so the repository and step factory are built only
 * when first used.
 */
internal class OCRFlowImpl private constructor(
    private val imageAnalyzer: ImageAnalyzer,
    private val mode: OCRFrameworkMode,
    repositoryProvider: Lazy<IOCRRepository>,
    ocrStepFlowFactoryProvider: Lazy<OCRStepFlowFactory>
) : OCRFlow {

    /**
     * Resolved from the provider on first access.
     */
    private val repository: IOCRRepository by repositoryProvider

    /**
     * In the public constructor chain this lazy reads repositoryProvider.value, so creating the
     * factory also creates the repository.
     */
    private val ocrStepFlowFactory: OCRStepFlowFactory by ocrStepFlowFactoryProvider

    /**
     * Empty until initScan succeeds; setSteps hands it to the factory and runStep hands it to
     * setup.
     */
    override var scanId: String = ""
        private set
    /**
     * Seconds; stays 600 until initScan replaces it, and startTimeoutDetection waits this long.
     */
    private var expiredIn: Int = 600
    /**
     * Epoch milliseconds: with expiredIn 600 it is the initScan time plus 600000.
     */
    override var expiredTimestamp: Long = 0L
        private set
    private var pubKey: String? = null
    /**
     * Copied to AuthMeCrypt only when the response gives a non-null value.
     */
    private var shouldEncrypt: Boolean? = false
    /**
     * True once runStep has set up, initialized and started the step at the current index; it
     * selects runStep's fast path.
     */
    private var alreadyInit: Boolean = false

    override var stepFlows: List<StepFlow> = emptyList()
        private set
    override var status: OCRStepStatus = OCRStepStatus.Idle
        private set
    /**
     * nextStep and previousStep keep this within 0 until stepFlows.size when the list is
     * non-empty.
     */
    private var currentStepIndex = 0
    /**
     * Default parameters until initScan; each new step's init receives them.
     */
    private var initScanParams: InitScanParameter = InitScanParameter()
    /**
     * delaySeconds of -1 hides manual capture, 0 shows it at once, and any other value shows it
     * after that delay.
     */
    private val manualCaptureController: DelayedVisibility = DelayedVisibility()

    /**
     * Holds the last step published by setSteps or runStep; null until then.
     */
    private val _stepFlow = MutableStateFlow<StepFlow?>(null)
    override val stepFlow: StateFlow<StepFlow?> = _stepFlow.asStateFlow()

    /**
     * The one-slot buffer lets runStep's tryEmit succeed without suspending while a collector is
     * still handling the previous step; with no collector the value is dropped, as replay is zero.
     */
    private val _setupCompleted = MutableSharedFlow<StepFlow>(extraBufferCapacity = 1)

    override val setupCompleted: SharedFlow<StepFlow> = _setupCompleted.asSharedFlow()

    /**
     * The repository comes from the framework mode, created on first use.
     */
    constructor(
        imageAnalyzer: ImageAnalyzer,
        mode: OCRFrameworkMode,
    ) : this(imageAnalyzer, mode, lazy { mode.createRepository() })

    /**
     * Builds the default step factory from the repository, a model factory and the shared image
     * analyzer.
     */
    private constructor(
        imageAnalyzer: ImageAnalyzer,
        frameworkMode: OCRFrameworkMode,
        repositoryProvider: Lazy<IOCRRepository>,
    ) : this(
        imageAnalyzer,
        frameworkMode,
        repositoryProvider,
        lazy { OCRStepFlowFactoryImpl(repositoryProvider.value, ModelFactoryImpl(AuthMe.getModelRepository()), imageAnalyzer,) }
    )

    /**
     * Takes ready-made instances, wrapped with lazyOf so the same primary constructor serves.
     */
    internal constructor(
        imageAnalyzer: ImageAnalyzer,
        mode: OCRFrameworkMode,
        repository: IOCRRepository,
        ocrStepFlowFactory: OCRStepFlowFactory
    ) : this(imageAnalyzer, mode, lazyOf(repository), lazyOf(ocrStepFlowFactory))

    override fun isManualCaptureEnabled(): Flow<Boolean> = manualCaptureController.visible

    /**
     * Updates status to Done and saves cache only when engine actually passed.
     */
    internal fun updateStatusAndCacheOnPass(result: EngineRunResult) {
        // Result kinds not listed here leave status unchanged.
        when (val engineResult = result.engineResult) {
            is EngineServiceResult.CardOCR -> {
                if (engineResult.result.status == CardOCRStatus.CardOCR_Pass) {
                    status = OCRStepStatus.Done
                    result.image?.let { fullImage ->
                        val cropImg = result.cropImg ?: fullImage
                        saveImageCache(fullImage, cropImg)
                    }
                }
            }

            is EngineServiceResult.MRZ -> {
                val mrzStatus = engineResult.result.status
                val recogStatus = engineResult.result.info.recogStatus
                // Both checks must hold; MRZ_Success with a failed recognition leaves status as it
                // was and caches nothing.
                if (mrzStatus == MRZStatus.MRZ_Success && recogStatus == MRZRecogStatus.MRZ_Recog_Success) {
                    status = OCRStepStatus.Done
                    result.image?.let { fullImage ->
                        val cropImg = result.cropImg ?: fullImage
                        saveImageCache(fullImage, cropImg)
                    }
                }
            }

            is EngineServiceResult.AntiFraud -> {
                // An anti-fraud pass caches no images.
                if (engineResult.result.status == IDCardAntiFraudStatus.IDCardFraud_Pass) {
                    status = OCRStepStatus.Done
                }
            }

            is EngineServiceResult.NFC -> {
                // An NFC step counts as passed only with resultCode 200.
                if (engineResult.resultCode == 200) {
                    status = OCRStepStatus.Done
                }
            }

            else -> {}
        }
    }

    /**
     * Saves full image and crop image to cache based on current step's card side.
     *
     * @param fullImage Full captured image (Bitmap)
     * @param cropImage Cropped image (Bitmap)
     * @return true if cache was updated
     */
    private fun saveImageCache(fullImage: Bitmap, cropImage: Bitmap): Boolean {
        val fullBase64 = fullImage.toBase64()
        val cropBase64 = cropImage.toBase64()
        // Any card type key not ending in Front, in any case, is filed as the back side;
        // currentStep throws if no steps are set.
        @Suppress("BooleanLiteralArgument")
        if (currentStep.cardType.key.endsWith("Front", ignoreCase = true)) {
            // Store front image and crop
            OCRImageCache.put(OCRImageCacheType.FRONT, fullBase64)
            OCRImageCache.put(OCRImageCacheType.FRONT_CROP, cropBase64)
        } else {
            // Store back image and crop
            OCRImageCache.put(OCRImageCacheType.BACK, fullBase64)
            OCRImageCache.put(OCRImageCacheType.BACK_CROP, cropBase64)
        }

        // Every path returns true.
        return true
    }

    override suspend fun initScan(body: InitScanBody) {
        // A null body throws before any field is updated.
        val response = repository.initScan(body).body() ?: throw Exception("Init Scan Failed")
        scanId = response.scanId
        expiredIn = response.expiredIn
        // Integer seconds times 1000 gives milliseconds, e.g. 600 gives 600000.
        expiredTimestamp = System.currentTimeMillis() + expiredIn * 1000
        manualCaptureController.delaySeconds = response.actualCaptureTimeout
        initScanParams = response.parameters
        // Set shouldEncrypt and pubKey from response
        pubKey = response.parameters.pubKey

        shouldEncrypt = response.shouldEncrypt
        // A null value leaves the global flag from any earlier setting in place.
        shouldEncrypt?.let { AuthMeCrypt.ocrShouldEncrypt = it }
        pubKey?.let { key ->
            // Engine report key stays empty while OCR encryption is on
            AuthmeEngine.reportKey = if (AuthMeCrypt.ocrShouldEncrypt) "" else key
            // Only step flows created before this call get the key here.
            stepFlows.forEach {
                it.pubKey = key
            }
            AuthMeCrypt.pubKey = key
        }
    }

    /**
     * Replaces the whole list but leaves currentStepIndex and alreadyInit as they were.
     */
    override suspend fun setSteps(steps: List<OCRStep>) {
        // Create step flows from configurations
        stepFlows = steps.map { stepConfig ->
            ocrStepFlowFactory.createStepFlow(stepConfig, scanId)
        }

        // Guard against empty stepFlows
        if (stepFlows.isEmpty()) {
            // Returns with stepFlows empty, so currentStep throws and currentStepOrNull returns
            // null afterwards.
            Timber.w("setSteps called with empty steps list, skipping initialization")
            return
        }

        // An anti-fraud current step publishes the first step flow before the engines are prepared
        if (currentStep is AntiFraudFlow) {
            // Publishes before any engine is prepared, so observers see the first step early.
            _stepFlow.emit(stepFlows.first())
        }

        // Engines are prepared in list order.
        stepFlows.forEach { it.prepareEngine() }
    }

    /**
     * Keeps the first occurrence of each key in list order: keys A_Front, A_Back, anti-fraud,
     * A_Front give A_Front, A_Back.
     */
    override val cardTypes: List<String>
        get() = stepFlows.filter { it !is AntiFraudFlow }
            .distinctBy { it.cardType.key }
            .map { it.cardType.key }

    override val cardRoi: FloatArray?
        // No bounds guard, unlike currentStep; an empty list throws here.
        get() = stepFlows[currentStepIndex].cardMatchRoi

    override suspend fun redo() {
        // Unlike runStep, this checks bounds before touching the list.
        if (stepFlows.isEmpty()|| currentStepIndex < 0 || currentStepIndex >= stepFlows.size) {
            Timber.w("[OCRFlowImpl.redo] no current step (size=${stepFlows.size}, idx=$currentStepIndex); skipping")
            return
        }
        // Set before the restart so observers see the step as busy again.
        status = OCRStepStatus.Processing
        stepFlows[currentStepIndex].apply {
            Timber.tag("OCRRedo").d("redo(): step=${this::class.java.simpleName}, index=$currentStepIndex")
            // reset, then start, then resume, so the step runs from a clean state. alreadyInit is
            // left as it is, so after a run of this step the next runStep takes the fast path.
            reset()
            start()
            resume()
        }
        // Restarted after the step resumes, since pauseStep and stopStep stop the analyzer.
        imageAnalyzer.start()
    }

    override fun previousStep(): Boolean {
        // At index 0 nothing changes and false is returned.
        if (currentStepIndex - 1 < 0) {
            return false
        }
        // As in nextStep, the next runStep sets the earlier step up again.
        alreadyInit = false
        currentStepIndex--
        status = OCRStepStatus.Idle
        return true
    }

    override fun nextStep(): Boolean {
        // Cleared before the bounds check, so even a refused move forces a full setup on the next
        // runStep.
        alreadyInit = false
        currentStepIndex++
        if (currentStepIndex >= stepFlows.size) {
            // Rolls back the increment: with three steps at index 2, the index goes to 3, returns
            // to 2, and false is returned.
            currentStepIndex--
            return false
        }
        status = OCRStepStatus.Idle
        return true
    }

    override suspend fun runStep(): Flow<EngineServiceResult> {
        // No bounds guard here; an empty list throws IndexOutOfBoundsException.
        val stepFlow = stepFlows[currentStepIndex]

        // ── FAST PATH ────────────────────────────────────────────────────────────
        // The step was already set up and initialized; only run it again.
        if (alreadyInit) {
            Timber.tag("OCRRedo")
                .d("runStep(): fast path (alreadyInit=true), step=${stepFlow::class.java.simpleName} — engine start() is NOT called here")
            // The fast path skips setup, publishing, init, start and manual-capture scheduling.
            status = OCRStepStatus.Processing
            return stepFlow.run().map {
                updateStatusAndCacheOnPass(it)
                it.engineResult
            }
        }

        // ── NEW STEP ───────────────────────────────────────────────────────────────
        // 1. Start the image analyzer
        imageAnalyzer.start()
        // 2. setup()          — set up the step and publish it
        stepFlow.setup(scanId)
        // Observers of stepFlow and setupCompleted see the step only after setup returns and
        // before init.
        _stepFlow.emit(stepFlow)
        _setupCompleted.tryEmit(stepFlow)
        // 3. init()           — initialize with the scan parameters
        stepFlow.init(initScanParams)
        // Set right after init and before start.
        alreadyInit = true
        // 4. stepFlow.start() — start the step
        stepFlow.start()
        status = OCRStepStatus.Processing

        // Manual capture is scheduled only for steps that are none of these three kinds.
        if (stepFlow !is AntiFraudFlow && stepFlow !is BaseNFCStepFlow && stepFlow !is BaseMRZStepFlow) {
            if (stepFlow.forceManualCapture) {
                // This writes to the shared controller, so the zero delay stays for later steps
                // until initScan sets it again.
                manualCaptureController.delaySeconds = 0
            }
            // Launched in a new scope on Dispatchers.Default, not tied to the caller's coroutine.
            CoroutineScope(Dispatchers.Default).launch {
                if (manualCaptureController.delaySeconds != -1) {
                    if (manualCaptureController.delaySeconds != 0) {
                        manualCaptureController.showAfterDelay()
                    } else {
                        manualCaptureController.visibleState.value = true
                    }
                } else {
                    manualCaptureController.visibleState.value = false
                }
            }
        }
        // Update status and image cache for each engine result before passing it on
        return stepFlow.run().map {
            updateStatusAndCacheOnPass(it)
            it.engineResult
        }
    }

    override suspend fun recognize(bitmap: Bitmap): RecognizeResponse? {
        // A step without scanDocId gives null and sends nothing.
        return stepFlows[currentStepIndex].scanDocId?.let {
            // With encryption on, the whole JSON request is encrypted; pubKey!! throws if initScan
            // gave no key.
            if (AuthMeCrypt.ocrShouldEncrypt) {
                val crypt = AuthMeCrypt()
                val body = RecognizeBody(it, bitmap.toBase64(), null, "FlatImage")
                return repository.recognizeEncrypted(
                    scanId,
                    crypt.encrypt(pubKey!!, Gson().toJson(body).toByteArray())
                )
            } else {
                // Otherwise the raw image bytes are encrypted when a key exists, else the image is
                // sent as plain base64.
                val imageStr = pubKey?.let {
                    val crypt = AuthMeCrypt()
                    crypt.encrypt(it, bitmap.toBytes())
                } ?: bitmap.toBase64()
                return repository.recognize(it, imageStr)
            }
        }
    }

    override suspend fun recognize(bytes: ByteArray): RecognizeResponse? {
        // Bytes are always encrypted here, so a pubKey from initScan is required.
        return stepFlows[currentStepIndex].scanDocId?.let {
            val crypt = AuthMeCrypt()
            repository.recognize(it, crypt.encrypt(pubKey!!, bytes))
        }
    }

    override suspend fun pauseStep() {
        // The analyzer stops before the step pauses, so no further frames reach it.
        imageAnalyzer.stop()
        stepFlows[currentStepIndex].pause()
    }

    override suspend fun stopStep(): String? {
        imageAnalyzer.stop()
        // Returns whatever the current step's stop yields.
        return stepFlows[currentStepIndex].stop()
    }

    /**
     * Throws like currentStep when no valid step exists.
     */
    override fun getCurrentSide(): Card.ScanSide {
        // The side follows the step's card type, as saveImageCache files its images.
        return if (currentStep.cardType.key.endsWith("Front", ignoreCase = true)) Card.ScanSide.Front else Card.ScanSide.Back
    }

    override suspend fun finish(
        fraud: Boolean?,
        mapResult: Map<String, Any?>,
        photoBitmapBase64: String?
    ) {
        // Values become strings, with null mapped to an empty string.
        currentStep.finish(fraud, mapResult.mapValues { it.value?.toString().orEmpty() }, photoBitmapBase64)
    }

    override suspend fun setupCurrentStep() {
        // Runs setup again without publishing to stepFlow or setupCompleted.
        currentStep.setup(scanId)
    }

    override val currentStep: StepFlow
        get() {
            // Guard against empty stepFlows (e.g., when setSteps() wasn't called or failed)
            if (stepFlows.isEmpty()) {
                // Throws rather than returning null; currentStepOrNull is the non-throwing form.
                throw IllegalStateException(
                    "OCR Flow error: stepFlows is empty. Please ensure setSteps() is called " +
                            "with valid steps before accessing getCurrentStep()."
                )
            }
            // Guard against out-of-bounds currentStepIndex
            if (currentStepIndex < 0 || currentStepIndex >= stepFlows.size) {
                // Reached only if the index was moved out of range while steps exist.
                throw IllegalStateException(
                    "OCR Flow error: currentStepIndex ($currentStepIndex) is out of bounds. " +
                            "stepFlows size: ${stepFlows.size}"
                )
            }
            return stepFlows[currentStepIndex]
        }

    /**
     * Returns null in both cases where currentStep would throw.
     */
    override val currentStepOrNull: StepFlow?
        get() {
            if (stepFlows.isEmpty()) {
                return null
            }
            if (currentStepIndex < 0 || currentStepIndex >= stepFlows.size) {
                return null
            }
            return stepFlows[currentStepIndex]
        }

    override fun getOCRResult(
        map: Map<String, String>,
        mrzResult: MRZField?,
        confirmed: Boolean
    ): OCRResult {
        // The result type follows the current step, so this throws when no valid step exists.
        return OCRResult(
            type = currentStep.scanType,
            // Copy into a mutable map for the result
            data = map.toMutableMap(),
            scanId = scanId,
            finalResult = mrzResult,
            mode = mode,
            confirmed = confirmed
        )
    }

    override suspend fun startTimeoutDetection() {
        // Suspends for the whole expiry period, 600000 ms by default, and returns once it has
        // passed.
        delay(expiredIn * 1000L)
    }
}
