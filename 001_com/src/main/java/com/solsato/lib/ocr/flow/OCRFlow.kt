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
     * StateFlow always holds a current step and skips values equal to it; setupCompleted has no
     * current value, so only emissions after subscribing arrive.
     */
    val stepFlow: StateFlow<StepFlow>
    val setupCompleted: SharedFlow<StepFlow>

    suspend fun initScan(body: InitScanBody)
    fun getScanId(): String
    suspend fun setSteps(steps: List<OCRStep>)
    fun getCardTypes(): List<String>
    fun getCardRoi(): FloatArray?
    suspend fun redo()
    /**
     * Nullable flow, so callers must handle null rather than expect an empty flow.
     */
    suspend fun runStep(): Flow<EngineServiceResult>?
    suspend fun recognize(bitmap: Bitmap): RecognizeResponse?
    suspend fun recognize(bytes: ByteArray): RecognizeResponse?
    suspend fun pauseStep()
    /**
     * The result is nullable and callers must handle null.
     */
    suspend fun stopStep(): String?
    suspend fun finish(
        fraud: Boolean? = null,
        details: Map<String, String>,
        bitmapBase64: String? = null
    )
    fun getCurrentStep(): StepFlow
    fun getCurrentSide(): Card.ScanSide
    fun previousStep(): Boolean
    fun nextStep(): Boolean
    suspend fun setupCurrentStep()
    fun getStatus(): OCRStepStatus
    fun getOCRResult(
        map: Map<String, String>,
        mrzResult: MRZField?,
        confirmed: Boolean
    ): OCRResult

    suspend fun startTimeoutDetection()
    fun getExpiredTimestamp(): Long
}
