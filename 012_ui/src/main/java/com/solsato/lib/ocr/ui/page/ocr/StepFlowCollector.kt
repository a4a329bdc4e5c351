/*
 * Turns each emitted scanning step into the matching setup of the OCR screen held by the given
 * activity. Each step has its title, hint and manual-capture state set first, then exactly one
 * branch of the step-type switch configures the step's own mode: card back sides, anti-fraud
 * capture, NFC reading, passport, thickness detection, or the generic default. The anti-fraud
 * branch also wires callbacks on the detector, the controller and the view, and starts several
 * collectors on the same flow. The three companion helpers run later from those callbacks. The
 * loading overlay is hidden at the end, or by those callbacks once the anti-fraud flow reports
 * ready.
 */
package com.solsato.lib.ocr.ui.page.ocr

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.flow.OCRStepList
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.BaseNFCStepFlow
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import com.solsato.lib.ocr.step_flow.EGYDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.EGYIDCardBackFlow
import com.solsato.lib.ocr.step_flow.GBRDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.GBRIDCardBackFlow
import com.solsato.lib.ocr.step_flow.IDNDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.IDNIDCardBackFlow
import com.solsato.lib.ocr.step_flow.INDDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.INDIDCardBackFlow
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseNFCFlow
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseThicknessFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardBackFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardNFCFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardThicknessFlow
import com.solsato.lib.ocr.step_flow.JPNResidentBackFlow
import com.solsato.lib.ocr.step_flow.JPNResidentNFCFlow
import com.solsato.lib.ocr.step_flow.JPNResidentThicknessFlow
import com.solsato.lib.ocr.step_flow.MYSDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.MYSIDCardBackFlow
import com.solsato.lib.ocr.step_flow.NLDDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.NLDIDCardBackFlow
import com.solsato.lib.ocr.step_flow.PassportFlow
import com.solsato.lib.ocr.step_flow.PassportNFCFlow
import com.solsato.lib.ocr.step_flow.SAUDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.SAUIDCardBackFlow
import com.solsato.lib.ocr.step_flow.SGPDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.SGPIDCardBackFlow
import com.solsato.lib.ocr.step_flow.StepFlow
import com.solsato.lib.ocr.step_flow.TWNDriverLicenseBackFlow
import com.solsato.lib.ocr.step_flow.TWNIDCardBackFlow
import com.solsato.lib.ocr.step_flow.TWResidentCardBackFlow
import com.solsato.lib.ocr.template.Card.OCRRequestType as CardType
import com.solsato.lib.ocr.ui.OCRFactory
import com.solsato.lib.ocr.ui.extension.observeOnStarted
import com.solsato.lib.ocr.ui.page.other.JPNThicknessGuideActivity
import com.solsato.lib.ocr.utils.IOCRCardScope
import com.solsato.lib.ui.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Acts as the collector of the activity's step flow, so it runs once per emitted value, in
 * emission order. It holds no state of its own; everything it reads or changes lives on the
 * activity, the OCR view or the factory singletons.
 */
internal class StepFlowCollector(private val activity: OCRActivity) : FlowCollector<StepFlow?> {
    /**
     * Each emission is handled to completion before this returns, so a later step cannot
     * interleave with the setup of an earlier one.
     */
    override suspend fun emit(value: StepFlow?) {
        onStepFlowChanged(value)
    }

    /**
     * 當 StepFlow 變更時，更新 OCRView 對應的 scope view
     */
    private fun onStepFlowChanged(stepFlow: StepFlow?) {
        // A null step changes nothing, so the screen keeps showing whatever the previous step
        // configured.
        if (stepFlow == null) return

        // Computed once because it chooses both a branch of the step-type switch and the
        // loading-hide rule at the end.
        val isAntiFraud = stepFlow is AntiFraudFlow

        if (isAntiFraud) {
            // Called before the title and branch setup, so the view is already in anti-fraud mode
            // when the later settings are applied.
            activity.ocrView.onAntiFraudMode()
        }

        // Title, card type and description are only updated when the scan type yields a document
        // type. Otherwise the previous step's values stay on screen.
        val ocrCardType = stepFlow.scanType?.docType()
        ocrCardType?.let { cardType ->
            activity.ocrView.resultTitle = (
                activity.getString(
                    when (stepFlow.cardType) {
                        // The same string is shared across countries by document kind. For
                        // example, JPN_IDCard_Front maps to the My Number card title, while
                        // IDN_IDCard_Front and SGP_IDCard_Front both map to the generic ID card
                        // title. Any value not listed falls back to the ID card front title.
                        CardType.TWN_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.TWN_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.TWN_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.TWN_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.TWN_HealthCard_Front -> R.string.sdk_ocr_verify_confirmHealthCardFront
                        CardType.Passport -> R.string.sdk_ocr_verify_confirmPassportFront
                        CardType.TWN_ResidentCard_Front -> R.string.sdk_ocr_verify_confirmResidentCardFront
                        CardType.TWN_ResidentCard_Back -> R.string.sdk_ocr_verify_confirmResidentCardBack
                        CardType.JPN_IDCard_Front -> R.string.sdk_ocr_verify_confirmMyNumberCardFront
                        CardType.JPN_IDCard_Back -> R.string.sdk_ocr_verify_confirmMyNumberCardBack
                        CardType.JPN_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.JPN_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.JPN_ResidentCard_Front -> R.string.sdk_ocr_verify_confirmResidentCardFront
                        CardType.JPN_ResidentCard_Back -> R.string.sdk_ocr_verify_confirmResidentCardBack
                        CardType.IDN_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.IDN_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.IDN_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.IDN_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.IND_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.IND_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.IND_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.IND_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.MYS_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.MYS_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.MYS_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.MYS_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.GBR_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.GBR_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.EGY_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.EGY_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.EGY_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.EGY_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.SAU_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.SAU_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.SAU_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.SAU_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.NLD_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.NLD_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.NLD_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.NLD_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.SGP_IDCard_Front -> R.string.sdk_ocr_verify_confirmIdCardFront
                        CardType.SGP_IDCard_Back -> R.string.sdk_ocr_verify_confirmIdCardBack
                        CardType.SGP_DriverLicense_Front -> R.string.sdk_ocr_verify_confirmDriverFront
                        CardType.SGP_DriverLicense_Back -> R.string.sdk_ocr_verify_confirmDriverBack
                        CardType.TWN_ExitEntryPermit_Front -> R.string.sdk_ocr_verify_confirmExitEntryPermit
                        CardType.TWN_ExitEntryPermit_Manual -> R.string.sdk_ocr_verify_confirmExitEntryPermit
                        else -> R.string.sdk_ocr_verify_confirmIdCardFront
                    }
                )
            )
            // Set between the title and the description, from the document type rather than from
            // the step's card type used by the two switches.
            activity.ocrView.ocrCardType = cardType

            // This mirrors the title table with the side-specific hint strings. For example,
            // MYS_DriverLicense_Back maps to driverBackSide, and any value not listed falls back
            // to idCardFrontSide.
            activity.ocrView.desc = (
                activity.getString(
                    when (stepFlow.cardType) {
                        CardType.TWN_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.TWN_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.TWN_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.TWN_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.TWN_HealthCard_Front -> R.string.sdk_ocr_verify_healthCardFrontSide
                        CardType.Passport -> R.string.sdk_ocr_verify_passportFrontSide
                        CardType.TWN_ResidentCard_Front -> R.string.sdk_ocr_verify_residentCardFrontSide
                        CardType.TWN_ResidentCard_Back -> R.string.sdk_ocr_verify_residentCardBackSide
                        CardType.JPN_IDCard_Front -> R.string.sdk_ocr_verify_myNumberCardFrontSide
                        CardType.JPN_IDCard_Back -> R.string.sdk_ocr_verify_myNumberCardBackSide
                        CardType.JPN_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.JPN_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.JPN_ResidentCard_Front -> R.string.sdk_ocr_verify_residentCardFrontSide
                        CardType.JPN_ResidentCard_Back -> R.string.sdk_ocr_verify_residentCardBackSide
                        CardType.IDN_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.IDN_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.IDN_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.IDN_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.IND_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.IND_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.IND_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.IND_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.MYS_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.MYS_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.MYS_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.MYS_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.GBR_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.GBR_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.EGY_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.EGY_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.EGY_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.EGY_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.SAU_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.SAU_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.SAU_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.SAU_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.NLD_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.NLD_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.NLD_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.NLD_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.SGP_IDCard_Front -> R.string.sdk_ocr_verify_idCardFrontSide
                        CardType.SGP_IDCard_Back -> R.string.sdk_ocr_verify_idCardBackSide
                        CardType.SGP_DriverLicense_Front -> R.string.sdk_ocr_verify_driverFrontSide
                        CardType.SGP_DriverLicense_Back -> R.string.sdk_ocr_verify_driverBackSide
                        CardType.TWN_ExitEntryPermit_Front -> R.string.sdk_ocr_verify_exitEntryPermitCapture
                        CardType.TWN_ExitEntryPermit_Manual -> R.string.sdk_ocr_verify_exitEntryPermitCapture
                        else -> R.string.sdk_ocr_verify_idCardFrontSide
                    }
                )
            )
        }

        // 手動拍照模式
        if (stepFlow.forceManualCapture) {
            // Manual capture is only switched on here, never off. A step without the flag leaves
            // the previous state in place.
            activity.ocrView.enableManualCapture()
        }

        // 厚度辨識流程
        activity.ocrView.setThicknessMode(false)

        // The first matching condition wins. Back-side flows are tested before the anti-fraud
        // check, and any type not named in a branch reaches the generic else branch.
        when {
            // Every back-side flow across all supported countries shares one path: clear detection
            // state, then show that step's scan frame.
            stepFlow is TWNDriverLicenseBackFlow || stepFlow is TWNIDCardBackFlow || stepFlow is TWResidentCardBackFlow
                    || stepFlow is JPNMyNumberCardBackFlow || stepFlow is JPNDriverLicenseBackFlow || stepFlow is JPNResidentBackFlow
                    || stepFlow is IDNIDCardBackFlow || stepFlow is IDNDriverLicenseBackFlow || stepFlow is INDIDCardBackFlow
                    || stepFlow is INDDriverLicenseBackFlow || stepFlow is MYSIDCardBackFlow || stepFlow is MYSDriverLicenseBackFlow
                    || stepFlow is GBRIDCardBackFlow || stepFlow is GBRDriverLicenseBackFlow || stepFlow is EGYIDCardBackFlow
                    || stepFlow is EGYDriverLicenseBackFlow || stepFlow is SAUIDCardBackFlow || stepFlow is SAUDriverLicenseBackFlow
                    || stepFlow is NLDIDCardBackFlow || stepFlow is NLDDriverLicenseBackFlow
                    || stepFlow is SGPIDCardBackFlow || stepFlow is SGPDriverLicenseBackFlow -> {
                // Detection state is cleared before the new frame appears, so a detection from the
                // previous side does not carry over to this one.
                activity.ocrView.resetDetectState()
                (stepFlow as BaseOCRStepFlow).apply {
                    activity.updateScopeView(
                        scanViewData,
                        imageContent,
                    )
                }
            }
            // The callbacks are registered before initPlugin runs, so the plugin-start and
            // animation-end hooks are already in place when the plugin starts.
            isAntiFraud -> {
                // Show the UI once the plugin has started
                OCRFactory.detector?.onPluginStart = {
                    showAntiFraudReady(activity, stepFlow)
                }

                // Set up animation end callback to notify AntiFraudFlow
                activity.ocrView.onAnimationEnd = {
                    onAnimationEnded(stepFlow)
                }

                // Try to set onDialogReady callback via reflection
                try {
                    // When the controller is null, nothing is set at all: neither the reflective
                    // callback nor the fallback timer below.
                    OCRFactory.iActivityController?.let { controller ->
                        val field = controller.javaClass.getDeclaredField("onDialogReady")
                        // The field is looked up on the runtime class only, so getDeclaredField
                        // throws NoSuchFieldException when the field is missing or inherited. That
                        // exception lands in the catch below.
                        field.isAccessible = true
                        // Stores a lambda into the field. A field whose type cannot hold it makes
                        // set throw, which is also caught below.
                        field.set(controller) { hideInitLoading(activity) }
                    }
                } catch (e: Exception) {
                    // This path runs only when the reflective setup throws.
                    Timber.e(e, "設定 onDialogReady 回調失敗 - 將使用備用超時機制")
                    // Fallback: Hide loading after timeout
                    e.printStackTrace()
                    // Launched in the activity's lifecycle scope, so the timer is cancelled if the
                    // activity is destroyed before it fires.
                    activity.lifecycleScope.launch {
                        // Waits 10000 ms, which is 10 seconds.
                        delay(10000)
                        // After the wait, the overlay is hidden only if the UI theme is applied
                        // and the plugin-start callback has not already marked the flow ready.
                        // Setting the flag afterwards lets the end-of-method check treat the flow
                        // as ready on later emissions.
                        if (activity.isUIThemeApplied.get() && !activity.isAntiFraudFlowReady.get()) {
                            hideInitLoading(activity)
                            activity.isAntiFraudFlowReady.set(true)
                        }
                    }
                }

                // 初始化 scan frame
                activity.initPlugin()
                // The scan frame setup runs only when the activity has a scope view.
                activity.vOcrScope?.let {
                    Timber.d("ScanFrame - isEnabled: ${AuthMe.uiOption.scanFrame.isEnabled}")
                    Timber.d("ScanFrame - style: ${AuthMe.uiOption.scanFrame.style}")
                    Timber.d("ScanFrame - undetectedColor: ${AuthMe.uiOption.scanFrame.undetectedColor}")
                    Timber.d("ScanFrame - detectedColor: ${AuthMe.uiOption.scanFrame.detectedColor}")
                    Timber.d("ScanFrame - opacity: ${AuthMe.uiOption.scanFrame.opacity}")

                    // A disabled scan frame is hidden with GONE, but its colour, style and card
                    // scope are still configured below.
                    it.visibility = if (AuthMe.uiOption.scanFrame.isEnabled) View.VISIBLE else View.GONE

                    val opacity = AuthMe.uiOption.scanFrame.opacity
                    // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB. An unparsable
                    // undetectedColor throws IllegalArgumentException out of this method.
                    val roiScopeColor = Color.parseColor(AuthMe.uiOption.scanFrame.undetectedColor)

                    // Shows the parsed ARGB value. For example, "#FF0000" parses to 0xFFFF0000 and
                    // is logged as #ffff0000.
                    Timber.d("ScanFrame - final color: #${Integer.toHexString(roiScopeColor)}")
                    Timber.d("ScanFrame - final opacity: $opacity")

                    // The card scope is bound only once. A view that already has a scope keeps it
                    // on later emissions.
                    if(it.cardScope == null) {
                        // The scope is null when the current step is not an IOCRCardScope. The
                        // view's scope then stays null, and the next emission tries again.
                        val scope = activity.ocrFlow.currentStep as? IOCRCardScope
                        it.cardScope = scope
                        // The scope receives the view's original card before it gets the
                        // back-reference to the view on the next line.
                        scope?.initOriginalCard(it.originalCard)
                        scope?.cardInfo = it // Scope View 引用放到 Card 內
                    }

                    // The same opacity value is used for the frame now, for the default state and
                    // for the success state below. Only the colour differs between undetected and
                    // detected.
                    it.setFrameColorAndOpacity(roiScopeColor, opacity)
                    it.style = with(activity) { AuthMe.uiOption.scanFrame.style.toTypeBorderLine() }

                    // These values are kept on the OCR view so it can switch between the
                    // undetected and detected colours after this method returns.
                    activity.ocrView.defaultScanFrameColor = roiScopeColor
                    activity.ocrView.defaultScanFrameOpacity = opacity
                    // The detected colour is parsed separately, so an invalid value here also
                    // throws, but only after the frame above has been styled.
                    activity.ocrView.successScanFrameColor = Color.parseColor(AuthMe.uiOption.scanFrame.detectedColor)
                    activity.ocrView.successScanFrameOpacity = opacity
                }

                // The step was already proven to be an AntiFraudFlow by the branch condition. This
                // cast gives typed access to its scan frame data and makes the later uses
                // smart-cast.
                val scanViewData = (stepFlow as AntiFraudFlow).scanViewData
                activity.updateScopeView(
                    scanViewData,
                    stepFlow.imageContent,
                )

                // Observe AntiFraudFlow for UI updates
                activity.observeOnStarted { SharedFlowCollector(stepFlow, activity).collectSharedFlow() }
                // Each observer gets its own collector object bound to this step and activity, and
                // each is started through observeOnStarted. Running this branch again registers
                // another set of them.
                activity.observeOnStarted { CardRoiCollector(stepFlow, activity).collectCardRoi() }

                // Observe animation state changes
                Timber.d("[OCRActivity Animation] Observer setup, stepFlow.animationState = ${stepFlow.animationState}")
                // The animation state is logged just before its collector starts, so the log shows
                // the value the observer begins from.
                activity.observeOnStarted { AnimationStateCollector(stepFlow, activity).collectAnimationState() }

                // Observe fade out requests
                activity.observeOnStarted { FadeOutRequestCollector(stepFlow, activity) }

                // Observe UX phase changes
                activity.observeOnStarted { UxPhaseCollector(stepFlow, activity).collectUxPhase() }

                // 監聽 FrameState
                activity.observeOnStarted { FrameStateCollector(stepFlow, activity).collectFrameState() }
            }

            // The NFC flows for the Japanese resident card, My Number card and driver licence
            // start the plugin, but do not update the scope view.
            stepFlow is JPNResidentNFCFlow || stepFlow is JPNMyNumberCardNFCFlow || stepFlow is JPNDriverLicenseNFCFlow -> {
                activity.initPlugin()

                (stepFlow as BaseNFCStepFlow).apply {
                    // These NFC steps get an empty map, unlike the passport NFC step, which
                    // receives data from an earlier OCR result.
                    setMapData(
                        OCRFactory.detector, emptyMap()
                    )
                }
            }

            // Passport is handled in its own branch: the plugin is optional here and the hint text
            // is shown.
            stepFlow is PassportFlow -> {
                // The plugin is started only when a detector exists. Without one, the passport
                // step still shows its hint and scan frame.
                if (OCRFactory.detector != null) {
                    activity.initPlugin()
                }
                // The hint is made visible here because setup of other step types may have hidden
                // it.
                activity.ocrView.txtOcrHintDesc.visibility = View.VISIBLE
                stepFlow.apply {
                    activity.updateScopeView(
                        scanViewData,
                        imageContent
                        )
                }
            }
            // The passport NFC step only receives map data. It does not start the plugin or change
            // the scope view.
            stepFlow is PassportNFCFlow -> {
                val detector = OCRFactory.detector
                // With no earlier OCR result, the NFC step gets an empty map.
                val ocrResult = activity.viewModel.resultFlow.value?.ocrResult
                // A missing view-model result, a null OCR result, or null result data all collapse
                // to an empty map.
                val mapData = ocrResult?.data ?: emptyMap()
                stepFlow.setMapData(detector, mapData)
            }
            // All three Japanese thickness flows open a separate guide screen and also set this
            // screen up in thickness mode behind it.
            stepFlow is JPNMyNumberCardThicknessFlow ||
                    stepFlow is JPNDriverLicenseThicknessFlow ||
                    stepFlow is JPNResidentThicknessFlow-> {
                    // The extras copy the activity's confirm, editable, check-result, step-list
                    // and request-code settings to the guide screen. The fraud intro flag is
                    // always passed as true.
                    val intent = Intent(activity, JPNThicknessGuideActivity::class.java).apply {
                        putExtra("VALUE_NEED_CONFIRM", activity.needConfirm)
                        putExtra("VALUE_RESULT_EDITABLE", activity.resultEditable)
                        putExtra("VALUE_CHECK_RESULT_ENABLE", activity.checkResultEnable)
                        // The step list is wrapped in an OCRStepList so it can be sent through the
                        // Intent.
                        putExtra("VALUE_STEP_LIST", OCRStepList(activity.stepList))
                        // The watermark Uri is forwarded from this activity's own launch Intent.
                        // It is null when that Intent carries no such extra.
                        putExtra("VALUE_WATER_MARK", activity.intent.extras?.getParcelable<Uri>("VALUE_WATER_MARK"))
                        putExtra("EXTRA_FRAUD_INTRO_ENABLE", true)
                        putExtra("request_code", activity.requestCode)
                    }
                    // Uses request code 0 regardless of the requestCode extra passed above.
                    activity.startActivityForResult(intent, 0)

                    // Replaces the title set earlier in this method, and uses the same My Number
                    // card string for all three thickness flows.
                    activity.ocrView.resultTitle = activity.getString(R.string.sdk_thickness_detection_confirmMyNumberCard)

                    (stepFlow as BaseOCRStepFlow).apply {
                        activity.updateScopeView(
                            scanViewData,
                            imageContent
                        )
                    }

                    // This is the only branch that turns thickness mode on. Every step first
                    // resets it to false above, so leaving this step clears the mode on the next
                    // emission.
                    activity.ocrView.setThicknessMode(true)
                    activity.ocrView.resetDetectState()
                    activity.ocrView.txtOcrHintDesc.visibility = View.VISIBLE
            }

            else -> {
                // The default path covers any step type not matched above: show the hint and the
                // step's scan frame.
                activity.ocrView.txtOcrHintDesc.visibility = View.VISIBLE
                stepFlow.apply {
                    activity.updateScopeView(
                        scanViewData,
                        imageContent
                    )
                }

                // Only a view currently in manual capture is sent to onOCRMode. Otherwise the
                // view's mode is left unchanged.
                if (activity.ocrView.isManualCapture) {
                    activity.ocrView.onOCRMode()
                }
            }
        }

        // Hide loading once UI theme has been applied
        // The loading should only be hidden after 設定UI 佈景主題 is done
        if (activity.isUIThemeApplied.get()) {
            // If it's not anti-fraud flow, hide loading immediately
            if (!isAntiFraud) {
                // For non-anti-fraud steps, the overlay is removed and the camera views are shown
                // as soon as the theme is applied.
                activity.initLoading.visibility = View.GONE
                activity.ocrView.visibility = View.VISIBLE
                activity.previewView.visibility = View.VISIBLE
            } else if (activity.isAntiFraudFlowReady.get()) {
                // For anti-fraud flow, only hide loading once the flow is ready
                activity.initLoading.visibility = View.GONE
                // An anti-fraud step is revealed here only if the plugin-start callback or the
                // fallback timer has already set the ready flag. Otherwise one of those reveals it
                // later.
                activity.ocrView.visibility = View.VISIBLE
                activity.previewView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The helpers run from callbacks registered in the anti-fraud branch, after onStepFlowChanged
     * has returned.
     */
    companion object {
        /**
         * 顯示 anti-fraud 就緒狀態 (plugin 啟動時)
         */
        private fun showAntiFraudReady(activity: OCRActivity, stepFlow: StepFlow) {
            // The flag is set first, so the end-of-method check on any later emission treats the
            // anti-fraud flow as ready.
            activity.isAntiFraudFlowReady.set(true)

            // Hide loading and show preview
            activity.initLoading.visibility = View.GONE
            activity.ocrView.visibility = View.VISIBLE
            activity.previewView.visibility = View.VISIBLE
            // This reveal also shows the hint text, which the end-of-method reveal does not touch.
            activity.ocrView.txtOcrHintDesc.visibility = View.VISIBLE

            // Enable animation states
            (stepFlow as AntiFraudFlow).enableAnimationStates()
        }

        /**
         * Notify the AntiFraudFlow that the animation has ended
         */
        private fun onAnimationEnded(stepFlow: StepFlow) {
            // Runs from the OCR view's onAnimationEnd callback and forwards the event to the step.
            // The cast holds because only the anti-fraud branch registers this callback.
            Timber.d("[OCRActivity] Animation ended, notifying AntiFraudFlow")
            (stepFlow as AntiFraudFlow).onAnimationComplete()
        }

        /**
         * Hide the initLoading overlay
         * Used as the controller's onDialogReady callback
         */
        private fun hideInitLoading(activity: OCRActivity) {
            // This removes only the overlay. Unlike showAntiFraudReady, it does not make the OCR
            // and preview views visible or set the ready flag.
            activity.initLoading.visibility = View.GONE
        }

    }
}
