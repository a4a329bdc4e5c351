/*
 * Declares the operations of a scan session: starting a scan from an InitScanBody, loading an
 * OCRStep list, moving between steps, running a step as a flow of EngineServiceResult, recognizing
 * an image from a Bitmap or raw bytes, and finishing with a result map. The current step is
 * readable directly and is also observable through the flows.
 */
package com.solsato.lib.ocr.flow

import android.graphics.Bitmap
import com.solsato.enginelib.engine.MRZField
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.repository.RecognizeResponse
import com.solsato.lib.ocr.step_flow.StepFlow
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.OCRResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface OCRFlow {
    /**
     * StateFlow holds null until a step is published and skips values equal to the current one;
     * setupCompleted has no current value, so only emissions after subscribing arrive.
     */
    val stepFlow: StateFlow<StepFlow?>
    val setupCompleted: SharedFlow<StepFlow>

    suspend fun initScan(body: InitScanBody)
    val scanId: String
    suspend fun setSteps(steps: List<OCRStep>)
    val stepFlows: List<StepFlow>
    val cardTypes: List<String>
    val cardRoi: FloatArray?
    suspend fun redo()
    /**
     * The flow itself is nullable, so callers must handle null before collecting.
     */
    suspend fun runStep(): Flow<EngineServiceResult>?
    suspend fun recognize(bitmap: Bitmap): RecognizeResponse?
    suspend fun recognize(bytes: ByteArray): RecognizeResponse?
    suspend fun pauseStep()
    suspend fun stopStep(): String?
    suspend fun finish(
        fraud: Boolean? = null,
        mapResult: Map<String, Any?>,
        photoBitmapBase64: String? = null
    )
    val currentStep: StepFlow
    /**
     * Nullable counterpart of currentStep, for callers that cannot assume a step exists.
     */
    val currentStepOrNull: StepFlow?
    fun getCurrentSide(): Card.ScanSide
    /**
     * Both navigation calls return a Boolean, which callers should check.
     */
    fun previousStep(): Boolean
    fun nextStep(): Boolean
    suspend fun setupCurrentStep()
    val status: OCRStepStatus
    fun isManualCaptureEnabled(): Flow<Boolean>
    fun getOCRResult(
        map: Map<String, String>,
        mrzResult: MRZField?,
        confirmed: Boolean
    ): OCRResult

    suspend fun startTimeoutDetection()
    val expiredTimestamp: Long
}
