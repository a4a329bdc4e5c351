/*
 * Turns each engine callback result into UI state on the shared OCRViewModel. Card OCR and MRZ
 * results take the same path: the status becomes a tracking description that is sent as an event,
 * then a message and pass flag written to resultState. Only a passing result sets passState and
 * republishes through publishResult. Anti-fraud and NFC results go straight to the view model, and
 * the card path also writes pausedFlag, which PauseAndStopAction reads.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.common.AuthmeEventTracker.Description
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.enginelib.engine.CardOCRStatus
import com.solsato.enginelib.engine.MRZRecogStatus
import com.solsato.enginelib.engine.MRZStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ui.R
import com.solsato.lib.ui.common.StringModel

/**
 * OCR/MRZ/AntiFraud/NFC 엔진 콜백 collect 시 실행되는 로직.
 * result/passState/resultState 처리 및 handleAntiFraud(), handleNfc() 호출.
 */
class OcrResultCollector(
    private val viewModel: OCRViewModel
) {
    suspend fun collect(value: EngineServiceResult) {
        when (value) {
            is EngineServiceResult.CardOCR -> {
                val result = value.result
                // Event tracking
                val description = when (result.status) {
                    // Tracking keeps NoCard and Error apart, while the user message below folds
                    // both into the same no-card text.
                    CardOCRStatus.CardOCR_NoCard -> Description.NoCard
                    CardOCRStatus.CardOCR_Error -> Description.Error
                    CardOCRStatus.CardOCR_WrongCardType -> Description.WrongCardType
                    CardOCRStatus.CardOCR_Blur -> Description.Blur
                    CardOCRStatus.CardOCR_Reflective -> Description.Reflective
                    CardOCRStatus.CardOCR_PositionNotMatch -> Description.PositionNotMatch
                    CardOCRStatus.CardOCR_Motion -> Description.Motion
                    CardOCRStatus.CardOCR_Pass -> Description.Pass
                    CardOCRStatus.CardOCR_Gray -> Description.Gray
                }
                // The event is sent for every frame, before resultState changes, whether or not
                // the frame passed.
                AuthmeEventTrackManager.trackDescription(description)
                // Analysis result
                viewModel.resultState.value = when (result.status) {
                    // Each branch yields a Pair of message and pass flag; only CardOCR_Pass gives
                    // true, so every rejected frame reports false.
                    CardOCRStatus.CardOCR_NoCard, CardOCRStatus.CardOCR_Error ->
                        StringModel.from(R.string.sdk_general_verify_error_noCard) to false
                    CardOCRStatus.CardOCR_WrongCardType ->
                        StringModel.from(R.string.sdk_general_verify_error_wrongCardType) to false
                    CardOCRStatus.CardOCR_Blur ->
                        StringModel.from(R.string.sdk_general_verify_error_blur) to false
                    CardOCRStatus.CardOCR_Reflective ->
                        StringModel.from(R.string.sdk_general_verify_error_reflective) to false
                    CardOCRStatus.CardOCR_PositionNotMatch ->
                        StringModel.from(R.string.sdk_general_verify_error_missmatch) to false
                    // For motion, the text comes from AuthMe.originalUiOptionResponse and is
                    // chosen by the current step's card type key, with a bundled string as
                    // fallback.
                    CardOCRStatus.CardOCR_Motion -> {
                        val analysisText = AuthMe.originalUiOptionResponse?.engineAnalysisText
                        val key = viewModel.currentStep.value?.cardType?.key
                        // Keys are matched case-insensitively and in order, so the first listed
                        // name found in the key wins; for example a key containing "healthcard" in
                        // any case picks motionHealthCard. Missing options, a null step or key, no
                        // match or a null field all end in the default motion string.
                        val motionText = when {
                            key?.contains("IDCard", true) == true -> analysisText?.motionIdcard
                            key?.contains("DriverLicense", true) == true -> analysisText?.motionDriverLicense
                            key?.contains("HealthCard", true) == true -> analysisText?.motionHealthCard
                            key?.contains("ResidentCard", true) == true -> analysisText?.motionAlienResidentCertificate
                            (key?.contains("Passport", true) == true || key?.contains("PASSPORT", true) == true) -> analysisText?.motionPassport
                            else -> null
                        }
                        (motionText?.let { StringModel.from(it) }
                            ?: StringModel.from(R.string.sdk_general_verify_error_motion)) to false
                    }
                    CardOCRStatus.CardOCR_Pass ->
                        StringModel.None to true
                    else ->
                        StringModel.None to false
                }
                // Record whether this frame passed
                viewModel.pausedFlag = result.status == CardOCRStatus.CardOCR_Pass
                // pausedFlag is now non-null after any card frame, so a later
                // PauseAndStopAction.run returns early. Only a passing frame sets passState;
                // rejected frames leave it at its current value.
                if (result.status == CardOCRStatus.CardOCR_Pass) {
                    viewModel.passState.value = true
                    // A new CardOCR wrapper around the same result is published, not the incoming
                    // value object.
                    viewModel.publishResult(EngineServiceResult.CardOCR(result))
                }
            }
            is EngineServiceResult.MRZ -> {
                val result = value.result
                // confirmed is never inspected here; it is only carried into the published MRZ
                // result.
                val confirmed = value.confirmed
                // Event tracking
                val description = when (result.status) {
                    MRZStatus.MRZ_NotAligned -> Description.NotAligned
                    MRZStatus.MRZ_Reflective -> Description.Reflective
                    MRZStatus.MRZ_Blur -> Description.Blur
                    MRZStatus.MRZ_WrongCardType -> Description.WrongCardType
                    MRZStatus.MRZ_Success -> Description.Pass
                    // NoCard and NoDocument are tracked and shown as one no-card case, and Error
                    // and Failed as one error case.
                    MRZStatus.MRZ_NoCard, MRZStatus.MRZ_NoDocument -> Description.NoCard
                    MRZStatus.MRZ_Error, MRZStatus.MRZ_Failed -> Description.Error
                }
                AuthmeEventTrackManager.trackDescription(description)
                viewModel.resultState.value = when (result.status) {
                    MRZStatus.MRZ_NotAligned ->
                        StringModel.from(R.string.sdk_general_verify_error_missmatch) to false
                    MRZStatus.MRZ_Reflective ->
                        StringModel.from(R.string.sdk_general_verify_error_reflective) to false
                    MRZStatus.MRZ_Blur ->
                        StringModel.from(R.string.sdk_general_verify_error_blur) to false
                    MRZStatus.MRZ_WrongCardType ->
                        StringModel.from(R.string.sdk_general_verify_error_wrongCardType) to false
                    // MRZ_Success shows the need-more-frame text with a true flag; publishing also
                    // needs the recognition status checked below.
                    MRZStatus.MRZ_Success ->
                        StringModel.from(R.string.sdk_liveness_detection_needMoreFrame) to true
                    MRZStatus.MRZ_NoCard, MRZStatus.MRZ_NoDocument ->
                        StringModel.from(R.string.sdk_general_verify_error_noCard) to false
                    // Error and Failed clear the message instead of showing a specific text.
                    MRZStatus.MRZ_Error, MRZStatus.MRZ_Failed ->
                        StringModel.None to false
                    else -> StringModel.None to true
                }
                // Unlike the card path, MRZ frames never touch pausedFlag, and a success whose
                // recogStatus is not MRZ_Recog_Success only updates resultState.
                if (result.status == MRZStatus.MRZ_Success && result.info.recogStatus == MRZRecogStatus.MRZ_Recog_Success) {
                    viewModel.passState.value = true
                    viewModel.publishResult(EngineServiceResult.MRZ(result, confirmed))
                }
            }
            is EngineServiceResult.AntiFraud -> viewModel.handleAntiFraud(value.result)
            is EngineServiceResult.NFC -> viewModel.handleNfc()
        }
    }
}
