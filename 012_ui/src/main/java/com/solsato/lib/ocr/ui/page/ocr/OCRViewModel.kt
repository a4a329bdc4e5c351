package com.solsato.lib.ocr.ui.page.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.solsato.enginelib.engine.IDCardAntiFraudResult
import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStatus
import com.solsato.enginelib.engine.MRZField
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.data.api.response.OutlineScanView
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRFlowImpl
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseThicknessFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardThicknessFlow
import com.solsato.lib.ocr.step_flow.JPNResidentThicknessFlow
import com.solsato.lib.ocr.step_flow.StepFlow
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.page.result.LabelMapHolder
import com.solsato.lib.ui.common.CommonViewModel
import com.solsato.lib.ui.common.StringModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * State and steps of the scan screen. Each step runs through [OCRFlowImpl]: its engine results
 * are collected by [OcrResultCollector]; a pass is recognized ([processCardOcr] or, after a manual
 * capture, [processDefaultResult]) and [processPluginResult] finishes the step and moves to the
 * next one, or posts the [OCRResult] to [finished] after the last.
 */
class OCRViewModel internal constructor(internal val ocrFlow: OCRFlowImpl) : CommonViewModel() {

    internal val flow: OCRFlowImpl get() = ocrFlow

    /** The document being scanned; set by the screen from the first step. */
    var scanType: ScanType = ScanType.TWN_IDCard

    class UserInfo(var fullName: String? = null)

    val userInfo = UserInfo()

    val isProcessing = MutableStateFlow(false)

    val currentStepFlow: StateFlow<StepFlow?> get() = ocrFlow.stepFlow
    val stepFlow: StateFlow<StepFlow?> get() = ocrFlow.stepFlow
    val currentStep: StateFlow<StepFlow?> get() = ocrFlow.stepFlow

    /** Every set-up of a step, including a step set up again. */
    val stepFlowUpdates: Flow<StepFlow?> get() = ocrFlow.setupCompleted

    private val _engineResult = MutableStateFlow<EngineServiceResult?>(null)

    /** The engine result that passed the current step; null until one does. */
    val engineResult: StateFlow<EngineServiceResult?> = _engineResult.asStateFlow()

    /** False when no engine result passed (a manual capture): the frame on screen is recognized. */
    val useEngineResult: Boolean? get() = engineResult.value != null

    val scanViewData: Flow<Pair<OutlineScanView?, String?>?>
        get() = ocrFlow.setupCompleted.map { it.scanViewData to it.imageContent }

    /** The message for the last frame and whether it passed. */
    val resultState = MutableStateFlow<Pair<StringModel, Boolean>>(StringModel.None to false)
    val passState = MutableStateFlow(false)
    var pausedFlag: Boolean? = null

    val hintState: Flow<Pair<StringModel, Boolean>> get() = resultState
    val stepTitle: Flow<String?> get() = currentStepFlow.map { it?.cardType?.key }
    val stepProgress: Flow<Int> get() = currentStepFlow.map { ocrFlow.stepFlows.indexOf(it) }
    val resourceUpdate: Flow<StepFlow> get() = ocrFlow.setupCompleted
    val buttonText: Flow<Boolean> get() = passState
    val stepImage: Flow<String?> get() = currentStepFlow.map { it?.imageContent }
    val stepCoordinate: Flow<Pair<FloatArray?, Long>> get() = cardRoi
    val twentyPercentHint: Flow<Boolean> get() = isProcessing

    val isScanning = MutableStateFlow(true)

    /** The passport result built from an MRZ pass. */
    val scanResult = MutableStateFlow<OCRResult?>(null)

    val passResult = MutableStateFlow<OCRPassResult?>(null)
    val passResultState: StateFlow<OCRPassResult?> get() = passResult
    val resultFlow: StateFlow<OCRPassResult?> get() = passResult

    /** The passport fields of an MRZ pass, by side. */
    class ResultStore {
        val frontResult = mutableMapOf<String, String?>()
        val backResult = mutableMapOf<String, String?>()
    }

    val resultStore = ResultStore()

    /** The result of the scan so far: every step adds its fields. */
    val ocrResult = MutableStateFlow<OCRResult?>(null)
    val labelMaps = LabelMapHolder()
    var cropImage: Bitmap? = null
    val cardRoi = MutableStateFlow<Pair<FloatArray?, Long>>(null to 0L)

    val error = MutableStateFlow<Throwable?>(null)
    val errorState = MutableStateFlow<Throwable?>(null)
    val exception = MutableStateFlow<Throwable?>(null)
    val downloadError = MutableStateFlow<Throwable?>(null)
    val failed = MutableStateFlow(false)
    val _isRecognizeError = MutableStateFlow(false)

    /** Which recognition a retry repeats: the engine's crop (true) or the frame on screen. */
    var isCardRecognize: Boolean? = null

    private var stepJob: Job? = null

    /** Sets the steps up, opens the scan and runs the first step. */
    suspend fun initSteps(steps: List<OCRStep>, withFullName: Boolean) {
        ScanInitCoroutine(this, steps, withFullName)()
        if (exception.value == null && downloadError.value == null) finishStep()
    }

    /**
     * Runs the current step: its engine results go to [handleEngineResult] until it stops. The
     * step before it, if still collected, is let go.
     */
    suspend fun finishStep() {
        stepJob?.cancel()
        resetState()
        _showProgress.postValue(false to 0)
        val results = ocrFlow.runStep()
        stepJob = viewModelScope.launch {
            results.catch { ErrorCollector(this@OCRViewModel).collect(it) }
                .collect { handleEngineResult(it) }
        }
    }

    suspend fun handleEngineResult(engineResult: EngineServiceResult) {
        OcrResultCollector(this).collect(engineResult)
    }

    /** Stage passes light the frame; the final pass is published like any step's pass. */
    fun handleAntiFraud(result: IDCardAntiFraudResult) {
        passState.value = result.status == IDCardAntiFraudStatus.IDCardFraud_StagePass ||
            result.status == IDCardAntiFraudStatus.IDCardFraud_Pass
        if (result.status == IDCardAntiFraudStatus.IDCardFraud_Pass) {
            pausedFlag = true
            publishResult(EngineServiceResult.AntiFraud(result))
            // The Done frame ends the anti-fraud step (a thickness step waits for its Done button):
            // the scan goes on to the next step.
            if (result.stage == IDCardAntiFraudStage.Done && ocrFlow.currentStep is AntiFraudFlow) {
                viewModelScope.launch { if (ocrFlow.nextStep()) finishStep() }
            }
        }
    }

    fun handleNfc() {
        passState.value = true
    }

    fun publishResult(result: EngineServiceResult) {
        isScanning.value = false
        _engineResult.value = result
    }

    fun resetState() {
        _engineResult.value = null
        resultState.value = StringModel.None to false
        passState.value = false
        pausedFlag = null
        error.value = null
        failed.value = false
        isScanning.value = true
    }

    suspend fun processCardOcr() = recognizing(true) { ProcessCardOcrJob(this)() }

    suspend fun processDefaultResult() = recognizing(false) { ProcessDefaultResultJob(this)() }

    /** A recognition that ends without a pass result (and without failing) shows the retry dialog. */
    private suspend fun recognizing(card: Boolean, job: suspend () -> Unit) {
        isCardRecognize = card
        passResult.value = null
        isProcessing.value = true
        job()
        isProcessing.value = false
        _isRecognizeError.value = passResult.value == null && !failed.value
    }

    suspend fun processPluginResult(result: PluginResult?) {
        ProcessPluginResultJob(result, this)()
    }

    /**
     * The result of the recognized fields so far: the front side's, then the other side's.
     */
    fun createPassResult(details: Map<String, String>, faceImage: Bitmap?): OCRPassResult {
        cropImage = faceImage
        val result = ocrFlow.getOCRResult(labelMaps.primaryLabels + labelMaps.secondaryLabels, null, false)
        ocrResult.value = result
        return OCRPassResult(result, faceImage)
    }

    fun buildResult(map: Map<String, String?>, mrz: MRZField, headImage: Bitmap?, confirmed: Boolean): OCRResult {
        cropImage = headImage
        return ocrFlow.getOCRResult(map.mapValues { it.value.orEmpty() }, mrz, confirmed)
            .also { ocrResult.value = it; passResult.value = OCRPassResult(it, headImage) }
    }

    /**
     * The current step's result once it has one. A recognized document side is finished first
     * (finish-scan-doc with the fields read from it), so the result page can list them; a
     * thickness step has finished its document itself on its pass.
     */
    internal suspend inline fun <reified T> awaitStep(): T {
        val result = ocrResult.filterIsInstance<T>().first()
        val step = ocrFlow.currentStep
        val thickness = step is JPNMyNumberCardThicknessFlow || step is JPNDriverLicenseThicknessFlow || step is JPNResidentThicknessFlow
        if (step.scanDocId != null && step.finishScanDocList.isEmpty() && !thickness && result is OCRResult) {
            val side = if (step.cardType.key.endsWith("Front", ignoreCase = true)) labelMaps.primaryLabels else labelMaps.secondaryLabels
            ocrFlow.finish(mapResult = side.ifEmpty { result.data })
        }
        return result
    }

    /** An NFC result with the fields recognized from its cover image. */
    fun mergeResult(details: Map<String, String>, result: PluginResult, photoBitmap: Bitmap?): OCRResult {
        cropImage = photoBitmap
        return OCRResult(
            type = scanType,
            data = (result.mapResult + details).toMutableMap(),
            scanId = ocrFlow.scanId,
            pluginResult = result,
        ).also { ocrResult.value = it }
    }

    fun decodePhotoBitmap(base64: String?): Bitmap? = base64?.takeIf { it.isNotEmpty() }?.let {
        runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()
            ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    }

    suspend fun cancelStep(afterCancel: () -> Unit) {
        StopCurrentStepAction(this, afterCancel).run()
    }

    companion object {
        /** Clears the current step and runs it again. */
        fun resetSteps(viewModel: OCRViewModel) {
            viewModel.viewModelScope.launch {
                RedoCoroutine(viewModel) { viewModel.viewModelScope.launch { viewModel.finishStep() } }()
            }
        }
    }
}
