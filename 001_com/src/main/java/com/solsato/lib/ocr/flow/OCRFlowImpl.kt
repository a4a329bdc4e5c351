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
import unnamed.DelayedVisibility

/**
 * Steps are driven one at a time through currentStepIndex. alreadyInit records whether the current
 * step has been set up since the last call to nextStep.
 */
internal class OCRFlowImpl(
    private val imageAnalyzer: ImageAnalyzer,
    private val mode: OCRFrameworkMode,
    private val repository: IOCRRepository = mode.createRepository(),
    private val ocrStepFlowFactory: OCRStepFlowFactory =
        OCRStepFlowFactoryImpl(repository, ModelFactoryImpl(AuthMe.getModelRepository()), imageAnalyzer)
) : OCRFlow {

    override var scanId: String = ""
        private set

    private var expiredIn: Int = 600

    override var expiredTimestamp: Long = 0
        private set

    private var pubKey: String? = null
    private var shouldEncrypt: Boolean? = false
    private var alreadyInit: Boolean = false

    var stepFlows: List<StepFlow> = emptyList()
        private set

    private var currentStepIndex = 0
    private var flowStatus: OCRStepStatus = OCRStepStatus.Idle
    private var initScanParams = InitScanParameter()

    private val manualCaptureController = DelayedVisibility()

    private val _stepFlow = MutableStateFlow<StepFlow?>(null)
    override val stepFlow = _stepFlow.asStateFlow()

    private val _setupCompleted = MutableSharedFlow<StepFlow>(extraBufferCapacity = 1)
    override val setupCompleted = _setupCompleted.asSharedFlow()

    val isManualCaptureEnabled: StateFlow<Boolean> = manualCaptureController.visible

    override suspend fun initScan(body: InitScanBody) {
        val response = repository.initScan(body).body()
        if (response != null) {
            this.scanId = response.scanId
            this.expiredIn = response.expiredIn
            // For example, expiredIn = 600 puts the deadline 600,000 ms after now.
            this.expiredTimestamp = System.currentTimeMillis() + response.expiredIn * 1000
            this.manualCaptureController.delaySeconds = response.actualCaptureTimeout
            this.initScanParams = response.parameters
            this.pubKey = response.parameters.pubKey
            this.shouldEncrypt = response.shouldEncrypt
            // A null shouldEncrypt leaves the global AuthMeCrypt flag at whatever value it already
            // held.
            this.shouldEncrypt?.let {
                AuthMeCrypt.ocrShouldEncrypt = it
            }

            // When encryption is on, the engine's report key is cleared and the key is used only
            // through AuthMeCrypt. Only step flows already created by setSteps receive the key
            // here.
            pubKey?.apply {
                if (AuthMeCrypt.ocrShouldEncrypt) {
                    AuthmeEngine.reportKey = ""
                } else {
                    AuthmeEngine.reportKey = this
                }
                // pass the public key to every step flow
                stepFlows.forEach { it.pubKey = this }
                AuthMeCrypt.pubKey = this
            }
        } else {
            throw Exception("Init Scan Failed")
        }
    }

    override suspend fun setSteps(steps: List<OCRStep>) {
        // Each step flow is created with the current scanId, so initScan must run first for the
        // steps to carry the scan's id.
        stepFlows = steps.map { ocrStepFlowFactory.createStepFlow(it, scanId) }

        // Validate that steps list is not empty
        if (stepFlows.isEmpty()) {
            Timber.w("setSteps called with empty steps list, skipping initialization")
            return
        }

        // Emit first step flow if current step is AntiFraudFlow
        if (currentStep is AntiFraudFlow) {
            _stepFlow.emit(stepFlows.first())
        }
        stepFlows.forEach { it.prepareEngine() }
    }

    /**
     * Returns distinct card types from step flows, filtering out AntiFraudFlow steps.
     *
     * @return List of distinct card type keys
     */
    override fun getCardTypes(): List<String> {
        // distinctBy keeps the first step of each card type, so the order of the steps is kept.
        return stepFlows.filter { it !is AntiFraudFlow }
            .distinctBy { it.cardType.key }
            .map { it.cardType.key }
    }

    override fun getCardRoi(): FloatArray? {
        // This indexes the list directly, so it throws if setSteps has produced no steps.
        return stepFlows[currentStepIndex].getCardMatchRoi()
    }

    override suspend fun redo() {
        flowStatus = OCRStepStatus.Processing
        val step = stepFlows[currentStepIndex]
        step.reset()
        step.resume()
        imageAnalyzer.start()
    }

    override fun previousStep(): Boolean {
        val prevIndex = currentStepIndex - 1
        if (prevIndex >= 0) {
            // alreadyInit is not cleared here, so the next runStep resumes the previous step
            // without running setup or init again.
            currentStepIndex = prevIndex
            flowStatus = OCRStepStatus.Idle
            return true
        }
        return false
    }

    override fun nextStep(): Boolean {
        // This is cleared even when no next step exists, so the next runStep sets up the last step
        // again from the start.
        alreadyInit = false
        currentStepIndex++
        if (currentStepIndex >= stepFlows.size) {
            // The index is clamped to the last step, so it always stays a valid index.
            currentStepIndex--
            return false
        }
        flowStatus = OCRStepStatus.Idle
        return true
    }

    override suspend fun runStep(): Flow<EngineServiceResult> {
        val stepFlow = stepFlows[currentStepIndex]

        // A step that has already been set up only resumes its result stream and skips setup,
        // emission and init.
        if (alreadyInit) {
            flowStatus = OCRStepStatus.Processing
            return stepFlow.run().map { engineResult ->
                updateStatusAndCacheOnPass(engineResult)
                engineResult.engineResult
            }
        }

        imageAnalyzer.start()
        stepFlow.setup(scanId)
        _stepFlow.emit(stepFlow)
        // extraBufferCapacity = 1 lets tryEmit hand off without suspending. With no collector
        // active, the emission is not kept.
        _setupCompleted.tryEmit(stepFlow)
        stepFlow.init(initScanParams)
        alreadyInit = true

        stepFlow.start()
        flowStatus = OCRStepStatus.Processing

        if (stepFlow !is AntiFraudFlow && stepFlow !is BaseNFCStepFlow && stepFlow !is BaseMRZStepFlow) {
            if (stepFlow.forceManualCapture) {
                // This zero stays on the controller, so later steps also show manual capture at
                // once until initScan sets the timeout again.
                manualCaptureController.delaySeconds = 0
            }
            // This runs on a separate scope so that showAfterDelay does not hold back the return
            // of the result stream.
            CoroutineScope(Dispatchers.Default).launch {
                with(manualCaptureController) {
                    // -1 hides manual capture, 0 shows it at once, any other value shows it after a delay
                    when (delaySeconds) {
                        -1 -> visibleState.value = false
                        0 -> visibleState.value = true
                        else -> showAfterDelay()
                    }
                }
            }
        }

        return stepFlow.run().map { engineResult ->
            updateStatusAndCacheOnPass(engineResult)
            engineResult.engineResult
        }
    }

    override suspend fun recognize(bitmap: Bitmap): RecognizeResponse? {
        // With no scanDocId on the current step, no request is sent and null is returned.
        val scanDocId = stepFlows[currentStepIndex].scanDocId ?: return null
        // In encrypted mode the whole JSON request is encrypted with pubKey, so a scan with no
        // public key throws here.
        return if (AuthMeCrypt.ocrShouldEncrypt) {
            val body = RecognizeBody(
                scanDocId, bitmap.toBase64(), null, "FlatImage"
            )
            repository.recognizeEncrypted(
                scanId,
                AuthMeCrypt().encrypt(pubKey!!, Gson().toJson(body).toByteArray())
            )
        } else {
            // Without scan-level encryption, the raw image bytes are still encrypted when a key
            // exists; otherwise they are sent as base64.
            val img = if (pubKey != null) AuthMeCrypt().encrypt(pubKey!!, bitmap.toBytes())
            else bitmap.toBase64()
            repository.recognize(scanDocId, img)
        }
    }

    override suspend fun recognize(bytes: ByteArray): RecognizeResponse? {
        val scanDocId = stepFlows[currentStepIndex].scanDocId ?: return null
        // This overload always encrypts, so pubKey must have been set by initScan.
        val img = AuthMeCrypt().encrypt(pubKey!!, bytes)
        return repository.recognize(scanDocId, img)
    }

    override suspend fun pauseStep() {
        imageAnalyzer.stop()
        stepFlows[currentStepIndex].pause()
    }

    override suspend fun stopStep(): String {
        imageAnalyzer.stop()
        return stepFlows[currentStepIndex].stop()
    }

    override suspend fun startTimeoutDetection() {
        // The Long multiplier keeps the millisecond value in Long; the default 600 s waits 600,000
        // ms.
        delay(expiredIn * 1000L)
    }

    override val currentStep: StepFlow
        get() {
            if (stepFlows.isEmpty()) {
                throw IllegalStateException(
                    "OCR Flow error: stepFlows is empty. Please ensure setSteps() is called with valid steps before accessing getCurrentStep()."
                )
            }
            if (currentStepIndex < 0 || currentStepIndex >= stepFlows.size) {
                throw IllegalStateException(
                    "OCR Flow error: currentStepIndex ($currentStepIndex) is out of bounds. " +
                            "stepFlows size: ${stepFlows.size}"
                )
            }
            return stepFlows[currentStepIndex]
        }

    override fun getStatus(): OCRStepStatus = flowStatus

    override fun getOCRResult(
        map: Map<String, String>,
        mrzResult: MRZField?,
        confirmed: Boolean
    ): OCRResult {
        return OCRResult(
            scanType = currentStep.scanType,
            ocrResult = map.toMutableMap(),
            scanId = scanId,
            mrzResult = mrzResult,
            frameworkMode = mode,
            compareResult = confirmed
        )
    }

    override suspend fun finish(
        fraud: Boolean?,
        details: Map<String, String>,
        bitmapBase64: String?
    ) {
        currentStep.finish(fraud, details, bitmapBase64)
    }

    override suspend fun setupCurrentStep() {
        currentStep.setup(scanId)
    }

    override fun getCurrentSide(): Card.ScanSide {
        return currentStep.scanType.docType().getCurrentSide()
    }

    /**
     * The status becomes Done only on a passing result. Otherwise it is left unchanged. A CardOCR
     * or MRZ pass without an image still counts as done, but nothing is cached.
     */
    private fun updateStatusAndCacheOnPass(engineResult: EngineRunResult) {
        when (val result = engineResult.engineResult) {
            is EngineServiceResult.CardOCR -> {
                if (result.result.status == CardOCRStatus.CardOCR_Pass) {
                    flowStatus = OCRStepStatus.Done
                    engineResult.image?.let {
                        // When there is no cropped image, the full frame is stored in both slots.
                        val dst = engineResult.cropImg ?: it
                        saveImageCache(it, dst)
                        return
                    }
                }
            }

            is EngineServiceResult.MRZ -> {
                val mrzStatus = result.result.status
                val mrzField = result.result.info
                if (mrzStatus == MRZStatus.MRZ_Success && mrzField.recogStatus == MRZRecogStatus.MRZ_Recog_Success) {
                    flowStatus = OCRStepStatus.Done
                    engineResult.image?.let {
                        val dst = engineResult.cropImg ?: it
                        saveImageCache(it, dst)
                        return
                    }
                }
            }

            is EngineServiceResult.AntiFraud -> {
                if (result.result.status == IDCardAntiFraudStatus.IDCardFraud_Pass) {
                    flowStatus = OCRStepStatus.Done
                    return
                }
            }

            is EngineServiceResult.NFC -> {
                // Only result code 200 counts as a completed NFC read.
                if (result.resultCode == 200) {
                    flowStatus = OCRStepStatus.Done
                    return
                }
            }

            else -> return
        }
    }

    private fun saveImageCache(src: Bitmap, dst: Bitmap): Boolean {
        val base64Full = src.toBase64()
        val base64Crop = dst.toBase64()
        // Card type keys ending in "Front", ignoring case, fill the front slots. Every other key,
        // including an empty one, overwrites the back slots.
        if (currentStep.cardType.key.endsWith("Front", true)) {
            OCRImageCache.put(OCRImageCacheType.FRONT, base64Full)
            OCRImageCache.put(OCRImageCacheType.FRONT_CROP, base64Crop)
        } else {
            OCRImageCache.put(OCRImageCacheType.BACK, base64Full)
            OCRImageCache.put(OCRImageCacheType.BACK_CROP, base64Crop)
        }
        return true
    }
}
