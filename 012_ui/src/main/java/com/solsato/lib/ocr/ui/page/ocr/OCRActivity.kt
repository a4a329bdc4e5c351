/*
 * Runs a multi-step identity-document scan. It reads its options and step list from the launching
 * Intent and applies the UI theme. It then binds a CameraX preview and an ImageAnalysis use case
 * that feeds frames into imageAnalyzer, which OCRFlowImpl and OCRViewModel consume. The view
 * model's flows and LiveData drive the screen through collector classes, and buttons, plugin
 * results and child activities call nextFlow to process the current step. When the view model
 * reports a finished result, it is either shown on OCRResultComposeActivity or handed back through
 * setAuthmeResult. Camera bindings are dropped in onPause and onStop and rebuilt in onResume,
 * while onDestroy stops the analyzer, the view model scope, the plugin and the camera.
 */
package com.solsato.lib.ocr.ui.page.ocr

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.lib.AuthMe
import com.solsato.lib.IMAGE_CAPTURE_SIZE
import com.solsato.lib.RESULT_RETRY
import com.solsato.lib.collectlog.CollectLogManager
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.data.api.response.OutlineScanView
import com.solsato.lib.ocr.extension.getConnectionMode
import com.solsato.lib.ocr.extension.toScanType
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRFlowImpl
import com.solsato.lib.ocr.flow.OCRStepList
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseNFCFlow
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseThicknessFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardNFCFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardThicknessFlow
import com.solsato.lib.ocr.step_flow.JPNResidentNFCFlow
import com.solsato.lib.ocr.step_flow.JPNResidentThicknessFlow
import com.solsato.lib.ocr.step_flow.PassportFlow
import com.solsato.lib.ocr.step_flow.PassportNFCFlow
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.PassportResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.template.TWDriverLicenseResult
import com.solsato.lib.ocr.template.TWIDResult
import com.solsato.lib.ocr.template.TwHealthResult
import com.solsato.lib.ocr.ui.ImageAnalyzer
import com.solsato.lib.ocr.ui.OCRFactory
import com.solsato.lib.ocr.ui.R
import com.solsato.lib.ocr.ui.data.model.DetectionState
import com.solsato.lib.ocr.ui.extension.castResult
import com.solsato.lib.ocr.ui.extension.observeOnCreated
import com.solsato.lib.ocr.ui.extension.observeOnStarted
import com.solsato.lib.ocr.ui.extension.stepList
import com.solsato.lib.ocr.ui.page.result.OCRResultComposeActivity
import com.solsato.lib.ocr.ui.view.OCRCardScopeView
import com.solsato.lib.ocr.ui.view.OCRView
import com.solsato.lib.ui.common.BaseCameraActivity
import com.solsato.lib.ui.utils.LoadingUtils
import com.solsato.lib.utils.UIOptionUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every view lookup below is lazy and cached, so nothing may touch them before setContentView runs
 * in onCreate. An early access would cache the failed lookup for the life of the activity.
 */
class OCRActivity : BaseCameraActivity() {

    private var camera: Camera? = null
    private var preview: Preview? = null
    private lateinit var cameraProvider: ProcessCameraProvider
    /**
     * This single thread runs imageAnalyzer for every frame. It is shut down in
     * releaseCameraResources during onDestroy, so it can't be reused after that.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * This flag is set while a provider request is pending. It is cleared on success and in every
     * catch branch, and onResume forces it back to false, so a second bindCamera call is skipped
     * only while a bind is in flight.
     */
    private var isCameraBinding = false
    /**
     * Counts consecutive failed binds and is reset to zero by a successful bind or by onResume.
     * With maxBindRetries at 3, failures at counts 0, 1 and 2 bring it to 3, and the next
     * bindCamera call logs and returns without trying.
     */
    private var bindRetryCount = 0
    private val maxBindRetries = 3

    /*
    analysis flags
     */
    internal val needConfirm by lazy {
        // The extra defaults to true when absent. The value is handed to initSteps and to the
        // result page as "R_N_C".
        intent.getBooleanExtra(VALUE_NEED_CONFIRM, true)
    }

    /**
     * Defaults to true. When false, successFinish skips the result page and returns RESULT_OK with
     * the result directly.
     */
    private val displayResultPage by lazy {
        intent.getBooleanExtra(VALUE_DISPLAY_RESULT_PAGE, true)
    }

    /**
     * Defaults to true and is only forwarded to the result page as "R_R_E".
     */
    internal val resultEditable by lazy {
        intent.getBooleanExtra(VALUE_RESULT_EDITABLE, true)
    }

    /**
     * Defaults to true. Neither start helper puts this extra, so callers that use them always get
     * true.
     */
    internal val checkResultEnable by lazy {
        intent.getBooleanExtra(VALUE_CHECK_RESULT_ENABLE, true)
    }

    /**
     * Without the extra this is an empty list, and startViewModel's call to first() would then
     * throw NoSuchElementException.
     */
    internal val stepList by lazy {
        intent.getParcelableExtra<OCRStepList>(VALUE_STEP_LIST)?.steps ?: emptyList()
    }

    private var durationFromShow: Long = 0

    /**
     * One analyzer instance serves two roles: it is the CameraX analyzer on cameraExecutor, and it
     * is the frame source given to ocrFlow. onDestroy stops it and cancels its scope.
     */
    internal val imageAnalyzer = ImageAnalyzer()
    /**
     * Created on first access, so the connection mode is whatever the AuthMe object reports at
     * that moment, not at construction of the activity.
     */
    internal val ocrFlow by lazy {
        OCRFlowImpl(imageAnalyzer, AuthMe.getConnectionMode())
    }
    /**
     * The view model is built directly rather than through a ViewModelProvider, so each activity
     * instance, including one recreated after a configuration change, gets a fresh one bound to a
     * fresh ocrFlow.
     */
    override val viewModel by lazy { OCRViewModel(ocrFlow) }

    internal val ocrView by lazy { findViewById<OCRView>(R.id.ocrView) }
    /**
     * Typed nullable, and every use goes through ?., so layouts without this scope view still
     * work.
     */
    internal val vOcrScope by lazy { findViewById<OCRCardScopeView?>(R.id.v_ocr_scope) }
    private val waterMarkView by lazy { findViewById<ImageView>(R.id.waterMarkView) }
    internal val previewView by lazy { findViewById<PreviewView>(R.id.previewView) }
    internal val loadingView by lazy { findViewById<View>(com.solsato.lib.ui.R.id.view_loading) }
    private val popupView by lazy { findViewById<View>(com.solsato.lib.ui.R.id.view_popup) }
    private val popupBtn by lazy { findViewById<AppCompatButton>(com.solsato.lib.ui.R.id.btn_popup_confirm) }
    internal val initLoading by lazy { findViewById<View>(R.id.view_init_loading) }

    /**
     * Registered with the dispatcher in onCreate and removed in onDestroy. While enabled it turns
     * a dispatched back press into an OCR_Canceled error result.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            returnError(AuthMeResult.OCR_Canceled)
        }
    }

    /**
     * Set only after the theming coroutine in onCreate has applied every UI option.
     * updateScopeView keeps the loading view up and the camera views hidden until this is true.
     */
    internal val isUIThemeApplied = AtomicBoolean(false)
    /**
     * This class only reads this flag. For an AntiFraudFlow step, updateScopeView reveals the
     * camera views only once both this flag and isUIThemeApplied are true.
     */
    internal val isAntiFraudFlowReady = AtomicBoolean(false)

    /**
     * Just change the color of status bar icon
     * - true: dark icon
     * - false: light icon
     */
    private fun setupStatusBarAppearance(
        useDarkIcons: Boolean
    ) {
        setLightStatusBar(useDarkIcons)
    }

    /**
     * Does nothing when every permission is granted. Otherwise, the first permission that needs a
     * rationale fills in and shows the popup, wires its button to re-request, and returns, so at
     * most one popup appears. If none needs a rationale, the system request is made directly.
     */
    private fun initializePermissionRequest() {
        if (allPermissionsGranted().not()) {
            REQUIRED_PERMISSIONS.forEach {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, it)) {
                    popupView.findViewById<TextView>(com.solsato.lib.ui.R.id.txt_popup_dialog_title).text =
                        getString(com.solsato.lib.ui.R.string.sdk_general_error_cameraNotFound_title)
                    popupView.findViewById<TextView>(com.solsato.lib.ui.R.id.txt_popup_dialog_desc).text =
                        getString(com.solsato.lib.ui.R.string.sdk_general_error_cameraNotFound_content)
                    popupView.visibility = View.VISIBLE
                    popupBtn.setOnClickListener {
                        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
                    }
                    return
                }
            }
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    /**
     * The scan type comes from the first step only. If that step's type does not map to a
     * ScanType, the view model is never initialised and no step runs.
     */
    private fun startViewModel() {
        val steps = stepList
        val confirm = needConfirm
        val type = steps.first().type.toScanType() ?: return
        viewModel.scanType = type
        // initSteps is launched rather than awaited, so onCreate goes on to bind the camera while
        // the steps are still being set up.
        viewModel.viewModelScope.launch {
            viewModel.initSteps(steps, confirm)
        }
    }

    private fun initView() {
        // A null Uri leaves the watermark empty.
        val waterMark = intent.extras?.getParcelable<Uri>(VALUE_WATER_MARK)
        waterMarkView.setImageURI(waterMark)

        ocrView.btnClose.setOnClickListener {
            // Closing is ignored while the view model reports processing, so a step can't be
            // cancelled mid-result.
            if (viewModel.isProcessing.value == true) return@setOnClickListener
            onSupportNavigateUp()
        }

        ocrView.btnDone.setOnClickListener {
            ocrView.resultContainer.visibility = View.GONE
            val currentFlow = ocrFlow.currentStep
            // The three thickness steps produce no engine result of their own. A fixed
            // single-entry plugin map sends them down nextFlow's plugin path, and every other step
            // goes through the engine or default path.
            if (currentFlow is JPNMyNumberCardThicknessFlow ||
                currentFlow is JPNResidentThicknessFlow ||
                currentFlow is JPNDriverLicenseThicknessFlow
            ) {
                nextFlow(PluginResult(hashMapOf("thickness" to "thickness"), "", emptyMap()))
            } else {
                nextFlow(null)
            }
        }

        ocrView.btnRedo.setOnClickListener {
            // The hint is shown again before onSupportNavigateUp, which restarts the steps when
            // the complete page is up and cancels otherwise.
            ocrView.txtOcrHintDesc.visibility = View.VISIBLE
            onSupportNavigateUp()
        }

        ocrView.cameraBtn.setOnClickListener {
            // Manual capture needs a BaseOCRStepFlow step that already holds a frame. Otherwise
            // the tap does nothing. The frame is frozen on screen with showResultImage before the
            // capture runs.
            val ocrStepFlow = ocrFlow.currentStep as? BaseOCRStepFlow ?: return@setOnClickListener
            val bitmap = ocrStepFlow.currentBitmap ?: return@setOnClickListener
            ocrView.showResultImage(bitmap, false)
            // The capture runs on IO in a standalone scope, not in lifecycleScope or
            // viewModelScope, so cancelling those does not cancel it.
            CoroutineScope(Dispatchers.IO).launch {
                ocrStepFlow.handleCapture()
            }
        }
        // The hint starts hidden. The redo button and onBackPressed show it again.
        ocrView.txtOcrHintDesc.visibility = View.GONE
    }

    /**
     * Observer Starts
     * listen for state changes and events
     */
    private fun observeViewModel() {
        // Each non-null step emitted sets up the screen for it, the plugin controller included.
        observeOnCreated {
            // observeOnCreated and observeOnStarted each start their own block, so every flow
            // below has its own collection. The logging-only blocks have no effect beyond Timber
            // output.
            viewModel.currentStepFlow.collect(StepFlowCollector(this@OCRActivity))
        }
        observeOnStarted {
            viewModel.hintState.collect(MessageCollector(this@OCRActivity))
        }
        observeOnStarted {
            viewModel.isProcessing.collect {
                ocrView.btnClose.visibility = if (it) View.GONE else View.VISIBLE
            }
        }
        observeOnStarted {
            viewModel.stepTitle.collect {
                Timber.d("Title changes")
            }
        }
        observeOnCreated {
            ocrFlow.isManualCaptureEnabled().collect(CameraBtnCollector(this@OCRActivity))
        }
        observeOnCreated {
            viewModel.stepProgress.collect {
                Timber.d("Step progress changes")
            }
        }
        observeOnCreated {
            viewModel.resourceUpdate.collect {
                Timber.d("Resource changes")
            }
        }
        observeOnCreated {
            viewModel.engineResult.collect(EngineResultCollector(this@OCRActivity))
        }
        observeOnStarted {
            viewModel.buttonText.collect {
                Timber.d("Button changes")
            }
        }
        observeOnCreated {
            viewModel.stepImage.collect { Timber.d("Step Image changes") }
        }
        observeOnCreated {
            viewModel.stepCoordinate.collect { Timber.d("Step Coordinate changes") }
        }
        observeOnStarted {
            // A null pair passes nulls, and updateScopeView then returns at once, leaving the
            // scope as it was.
            viewModel.scanViewData.collect { data ->
                updateScopeView(data?.first, data?.second)
            }
        }
        observeOnStarted {
            viewModel.twentyPercentHint.collect { Timber.d("Step TwentyPercent changes") }
        }
        // passState is collected twice, in separate blocks, so the stage collector and the plugin
        // collector each see the same values independently.
        observeOnStarted { viewModel.passState.collect(StagePassCollector(this@OCRActivity)) }
        observeOnStarted { viewModel.passState.collect(PluginPassCollector(this@OCRActivity)) }
        observeOnStarted { viewModel.cardRoi.collect(OverlayPointsCollector(this@OCRActivity)) }
        observeOnStarted { viewModel.isScanning.collect(ScanAnimationCollector(this@OCRActivity)) }
        // isScanning likewise drives both the scan animation and whether imageAnalyzer is enabled,
        // through two separate collections.
        observeOnStarted { viewModel.isScanning.collect(ImageAnalyzerEnableCollector(this@OCRActivity)) }
        observeOnStarted { viewModel.passResultState.collect(ConfirmTrackCollector(this@OCRActivity)) }
        observeOnStarted { viewModel.failed.collect(BusyDialogCollector(this@OCRActivity)) }
        observeOnStarted { viewModel._isRecognizeError.collect(RecognizeErrorCollector(this@OCRActivity)) }
        // filterNotNull means the collector only ever receives an actual download error, never the
        // cleared state.
        observeOnStarted { viewModel.downloadError.filterNotNull().collect(DownloadErrorCollector(this@OCRActivity)) }
    }

    /**
     * Does nothing when the factory holds no controller. REQUEST_CODE_PLUGIN is passed so the
     * plugin activity's result comes back through the plugin branch of onActivityResult.
     */
    internal fun initPlugin() {
        val activityController = OCRFactory.iActivityController ?: return
        // 初始化我們自己的 Activity Controller
        activityController.initActivity(this, REQUEST_CODE_PLUGIN)
    }

    private fun observeCommonViewModel() {
        // These are LiveData observers tied to this activity as lifecycle owner, unlike the flow
        // collectors above.
        viewModel.also { commonViewModel ->
            commonViewModel.showProgress.observe(this) { progress ->
                loadingView.visibility = if (progress.first) View.VISIBLE else View.GONE
                // INVISIBLE rather than GONE keeps the preview's layout size while the loading
                // view covers it.
                previewView.visibility = if (progress.first) View.INVISIBLE else View.VISIBLE
            }

            commonViewModel.isTimeout.observe(this) { isTimeout ->
                if (isTimeout && popupView.visibility != View.VISIBLE) {
                    popupView.visibility = View.VISIBLE
                }
                ocrView.btnDone.isEnabled = isTimeout.not()
                ocrView.btnRedo.isEnabled = isTimeout.not()
            }
            // popupBtn is shared with the permission popups. Whichever setter runs last owns the
            // click: in onCreate this listener is set before initializePermissionRequest, so a
            // permission popup replaces it.
            popupBtn.setOnClickListener {
                returnError(AuthMeResult.OCRTimeout)
            }

            commonViewModel.finished.observe(this) {
                // A null value is skipped. Tracking is stopped before dispatching, and results
                // that are neither Success nor Failed are dropped without finishing the activity.
                if (it == null) return@observe
                AuthmeEventTrackManager.stopTracking()

                when (it) {
                    is AuthMeResult.Success -> {
                        successFinish(it)
                    }

                    is AuthMeResult.Failed -> {
                        returnError(it)
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * Moves on to the next step.
     *
     * @param pluginResult Optional plugin result:
     *              - null: continue with the engine result of the current step
     *              - non-null: process the plugin result
     */
    fun nextFlow(pluginResult: PluginResult? = null) {
        val commonViewModel = viewModel
        // Progress is posted first on every path. The first value of the pair is the flag the
        // showProgress observer uses to show the loading view and hide the preview.
        commonViewModel._showProgress.postValue(Pair(true, 0))
        // Path order matters. A plugin result always wins, then an explicit useEngineResult of
        // false. A null useEngineResult is not equal to false, so it falls through to the engine
        // result.
        if (pluginResult != null) {
            commonViewModel.run {
                viewModelScope.launch {
                    viewModel.processPluginResult(pluginResult)
                }
            }
            return
        }
        if (viewModel.useEngineResult == false) {
            commonViewModel.run {
                viewModelScope.launch(Dispatchers.IO) {
                    viewModel.processDefaultResult()
                }
            }
            return
        }
        // Normal flow
        viewModel.engineResult.value?.let { engine ->
            when (engine) {
                is EngineServiceResult.CardOCR -> {
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.processCardOcr()
                    }
                }

                is EngineServiceResult.MRZ -> {
                    val mrzResult = engine.result
                    val confirmed = engine.confirmed
                    // mrz result
                    val headImage =
                        (viewModel.currentStepFlow.value as? PassportFlow)?.cropImage
                    val field = mrzResult.info
                    // The keys come from PassportResult.DataType. optionalData is always stored as
                    // an empty string even though its check digit is copied from the MRZ.
                    val map = mapOf(
                        PassportResult.DataType.surname.key to field.surname,
                        PassportResult.DataType.sex.key to field.sex,
                        PassportResult.DataType.personalNumber.key to field.personalNumber,
                        PassportResult.DataType.optionalData.key to "",
                        PassportResult.DataType.nationality.key to field.nationality,
                        PassportResult.DataType.givenName.key to field.givenName,
                        PassportResult.DataType.expiryDate.key to field.expiryDate,
                        PassportResult.DataType.documentType.key to field.documentType,
                        PassportResult.DataType.documentNumber.key to field.documentNumber,
                        PassportResult.DataType.country.key to field.country,
                        PassportResult.DataType.birthDate.key to field.birthDate,

                        PassportResult.DataType.documentNumberCheckDigit.key to field.documentNumberCheckDigit,
                        PassportResult.DataType.birthDateCheckDigit.key to field.birthDateCheckDigit,
                        PassportResult.DataType.expiryDateCheckDigit.key to field.expiryDateCheckDigit,
                        PassportResult.DataType.optionalDataCheckDigit.key to field.optionalDataCheckDigit,
                        PassportResult.DataType.overallCheckDigit.key to field.overallCheckDigit
                    )

                    val resultStore = viewModel.resultStore
                    // The side is chosen by the current card type key. For example, a key ending
                    // in "front" in any letter case writes into frontResult, and every other key
                    // writes into backResult.
                    if (viewModel.ocrFlow.currentStep.cardType.key.endsWith("Front", true)) {
                        resultStore.frontResult.putAll(map)
                    } else {
                        resultStore.backResult.putAll(map)
                    }

                    // Scanning stops before the built result is published, so the analyzer is
                    // disabled before any consumer of scanResult reacts.
                    viewModel.isScanning.value = false
                    viewModel.scanResult.value =
                        viewModel.buildResult(map, mrzResult.info, headImage = headImage, confirmed = confirmed)

                    // processPluginResult is called with null, which advances the flow on the scan
                    // result just stored.
                    viewModel.viewModelScope.launch {
                        viewModel.processPluginResult(null)
                    }
                }

                else -> {}
            }
        } ?: run {
            // A pass with no engine result logs to the collector first, then throws on the
            // caller's thread.
            val errorMsg = "Result pass but value is null"
            CollectLogManager.sendLog(errorMsg, "passStep")
            throw IllegalStateException(errorMsg)
        }
    }

    /**
     * Shows the result page or hands the result back to the caller.
     */
    private fun successFinish(result: AuthMeResult) {
        // A plugin result is only found when the finished result is an OCRResult carrying a
        // PluginResult. Anything else gives null here.
        val pluginResult = (result as? OCRResult)?.pluginResult as? PluginResult

        if (pluginResult != null && ocrFlow.currentStep is JPNResidentNFCFlow) {
            // For the resident-card NFC step, an empty plugin map or one without "documentNumber"
            // ends the screen with RESULT_CANCELED, still attaching the result under
            // "VALUE_RESULT_DATA".
            if (pluginResult.mapResult.isEmpty() || pluginResult.mapResult["documentNumber"] == null) {
                val intent = Intent()

                intent.putExtra("VALUE_RESULT_DATA", result)
                setAuthmeResult(RESULT_CANCELED, intent)
                finish()
                return
            }
        }

        if (displayResultPage) {
            val detector = OCRFactory.detector
            // A step counts as NFC only when it is one of the four NFC flows and a detector is
            // set. Without a detector those steps take the OCRResult path below.
            val isNfcStep = when (ocrFlow.currentStep) {
                is PassportNFCFlow, is JPNDriverLicenseNFCFlow, is JPNResidentNFCFlow, is JPNMyNumberCardNFCFlow ->
                    detector != null

                else -> false
            }
            // final result page
            val currentPluginResult: PluginResult?
            val currentResult: OCRResult?
            if (isNfcStep) {
                // The resident-card step carries its plugin data inside an OCRResult, while the
                // other NFC steps are expected to finish with the PluginResult itself. In either
                // case the OCR result is rebuilt from the plugin map.
                currentPluginResult = if (ocrFlow.currentStep is JPNResidentNFCFlow) {
                    (result as? OCRResult)?.pluginResult as? PluginResult
                } else {
                    result as? PluginResult
                }
                currentResult = currentPluginResult?.let {
                    ocrFlow.getOCRResult(it.mapResult, null, false)
                }
            } else {
                currentResult = result as? OCRResult
                currentPluginResult = null
            }

            // If no OCR result could be derived, nothing is launched, and the return below leaves
            // the activity open.
            if (currentResult != null) {
                val uiResultList = ArrayList<Field>()
                // The result page lists the finished fields of every step flow, in step order, not
                // just those of the last step.
                ocrFlow.stepFlows.forEach {
                    uiResultList.addAll(it.finishScanDocList)
                }
                currentResult.uiResultData = uiResultList
                // Without the extra the child is started with request code 0. Its result comes
                // back to onActivityResult, which handles retry or forwards the result and
                // finishes.
                val requestCode = intent.getIntExtra(VALUE_REQUEST_CODE, 0)
                val resultIntent = Intent(this, OCRResultComposeActivity::class.java)
                resultIntent.putExtra("DATA_RESULT", currentResult)
                resultIntent.putExtra("R_N_C", needConfirm)
                resultIntent.putExtra("R_T", ocrFlow.expiredTimestamp)
                resultIntent.putExtra("R_R_E", resultEditable)
                resultIntent.putExtra("R_V_S_T", viewModel.scanType)
                resultIntent.putExtra("R_P_R", currentPluginResult)
                resultIntent.putExtra("request_code", requestCode)
                startActivityForResult(resultIntent, requestCode)
            }
            return
        }

        // With the result page turned off, the result goes straight back to the caller as
        // RESULT_OK under "VALUE_RESULT_DATA".
        val intent = Intent()

        intent.putExtra("VALUE_RESULT_DATA", result)
        setAuthmeResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Only onDestroy calls this. Because the executor is shut down here, no later bindCamera on
     * this instance could run the analyzer.
     */
    private fun releaseCameraResources() {
        // 解除 Preview 的 Surface Provider
        preview?.setSurfaceProvider(null)
        // 解除所有 Camera Binding
        if (::cameraProvider.isInitialized) {
            cameraProvider.unbindAll()
        }
        // 關閉 Executor
        cameraExecutor.shutdown()
    }

    internal fun String.toTypeBorderLine(): OCRCardScopeView.LineStyle {
        // Matching is case-insensitive. For example, "BORDERED" gives Border, while "cornered" and
        // any unknown or empty style give Corner.
        return when (lowercase()) {
            "bordered" -> OCRCardScopeView.LineStyle.Border
            "cornered" -> OCRCardScopeView.LineStyle.Corner
            else -> OCRCardScopeView.LineStyle.Corner
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed colour string, so every
     * colour in the UI options and in scanViewData must be in a form it accepts.
     */
    internal fun updateScopeView(
        scanViewData: OutlineScanView?,
        uiOverlayImage: String?,
        width: Int = -1,
        height: Int = -1
    ) {
        scanViewData ?: return
        // With a detector and a non-passport scan, only the scope view's colours, opacity and
        // style come from the UI options. Otherwise, the default and success frame colours and
        // opacities are also pushed to ocrView.
        if (OCRFactory.detector != null && viewModel.scanType != ScanType.Passport) {
            vOcrScope?.let { scopeView ->
                scopeView.visibility =
                    if (AuthMe.uiOption.scanFrame.isEnabled) View.VISIBLE else View.GONE

                scopeView.setFrameColorAndOpacity(
                    Color.parseColor(AuthMe.uiOption.scanFrame.undetectedColor),
                    AuthMe.uiOption.scanFrame.opacity,
                )
                scopeView.style = AuthMe.uiOption.scanFrame.style.toTypeBorderLine()
            }
            ocrView.also {
                it.applyScanColorCallback(
                    Color.parseColor(AuthMe.uiOption.scanLine.color),
                    AuthMe.uiOption.scanLine.isEnabled,
                )
                it.applyScanLineStyle(
                    Color.parseColor(scanViewData.lineConfig.gradient.color),
                    scanViewData.lineConfig.gradient.opacity,
                )
                it.scanState = DetectionState.DetectCard
            }
        } else {
            val undetectedColor = Color.parseColor(AuthMe.uiOption.scanFrame.undetectedColor)
            val borderOpacity = scanViewData.border.opacity
            val detectedColor = Color.parseColor(AuthMe.uiOption.scanFrame.detectedColor)
            val successOpacity = scanViewData.successConfig.opacity
            vOcrScope?.let { scopeView ->
                scopeView.setFrameColorAndOpacity(undetectedColor, borderOpacity)
                scopeView.style = AuthMe.uiOption.scanFrame.style.toTypeBorderLine()
                when (AuthMe.uiOption.scanFrame.isEnabled) {
                    true -> scopeView.setFrameColorAndOpacity(undetectedColor, borderOpacity)

                    // A disabled frame gets colour 0 and opacity 0f, which makes it fully
                    // transparent. This replaces the colour set two lines earlier.
                    false -> scopeView.setFrameColorAndOpacity(0, 0f)
                }
            }
            ocrView.also {
                it.successScanFrameColorEnable = scanViewData.successConfig.enable
                it.successScanFrameColor = detectedColor
                it.defaultScanFrameColor = undetectedColor
                it.defaultScanFrameOpacity = borderOpacity
                it.successScanFrameOpacity = successOpacity
                it.showDefaultScope()
                it.applyScanColorCallback(
                    Color.parseColor(AuthMe.uiOption.scanLine.color),
                    AuthMe.uiOption.scanLine.isEnabled,
                )
                it.applyScanLineStyle(
                    Color.parseColor(scanViewData.lineConfig.gradient.color),
                    scanViewData.lineConfig.gradient.opacity,
                )
                it.scanState = DetectionState.DetectCard
            }
        }
        val hintEnabled = AuthMe.uiOption.scanHint.isEnabled
        val hintStyle = AuthMe.uiOption.scanHint.style
        if (hintEnabled) {
            // The hint is applied once per content entry. In image style the same uiOverlayImage
            // is passed on every pass, and a null image shows no image hint.
            scanViewData.content.forEach { scanViewDataContent ->
                if (hintStyle == "text") {
                    ocrView.showTextInGuideCard(
                        scanViewDataContent.content,
                        Color.parseColor(AuthMe.uiOption.scanHint.color),
                        AuthMe.uiOption.scanHint.opacity,
                        AuthMe.uiOption.scanHint.fontSize,
                        AuthMe.uiOption.scanHint.textWeight,
                    )
                } else if (hintStyle == "image" && uiOverlayImage != null) {
                    when (ocrFlow.currentStep) {
                        is JPNMyNumberCardThicknessFlow, is JPNResidentThicknessFlow, is JPNDriverLicenseThicknessFlow -> {
                            ocrView.showSvgInThicknessFrame(
                                uiOverlayImage,
                                AuthMe.uiOption.scanHint.color,
                                AuthMe.uiOption.scanHint.opacity,
                            )
                        }

                        else -> {
                            ocrView.showSvgInGuideCard(
                                uiOverlayImage,
                                AuthMe.uiOption.scanHint.color,
                                AuthMe.uiOption.scanHint.opacity,
                            )
                        }
                    }
                }
            }
        }
        // The camera views are revealed only after theming is done. For an AntiFraudFlow step they
        // also wait for isAntiFraudFlowReady, so they stay hidden until a later call finds both
        // flags set.
        if (isUIThemeApplied.get()) {
            if (ocrFlow.currentStep !is AntiFraudFlow) {
                initLoading.visibility = View.GONE
                ocrView.visibility = View.VISIBLE
                previewView.visibility = View.VISIBLE
            } else if (isAntiFraudFlowReady.get()) {
                initLoading.visibility = View.GONE
                ocrView.visibility = View.VISIBLE
                previewView.visibility = View.VISIBLE
            }
        }
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each call either skips, because a bind is pending or retries are used up, or requests the
     * provider and rebuilds both use cases. Failures may reschedule itself 500 ms later through
     * previewView.
     */
    private fun bindCamera() {
        // 防抖動: 避免重複調用
        if (isCameraBinding) {
            Timber.d("Camera is already binding, skip")
            return
        }

        // 使用計數器限制最大重試次數，避免無限循環
        if (bindRetryCount >= maxBindRetries) {
            Timber.e("Camera binding failed after $maxBindRetries retries")
            return
        }

        isCameraBinding = true

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        // The listener runs on the main executor, so reading the display and calling
        // bindToLifecycle happen on the UI thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            try {
                // If previewView is not attached, its display is null, and the exception thrown
                // here reaches the generic catch, which counts a failure and schedules a retry.
                val rotation = previewView.display.rotation
                cameraProvider = cameraProviderFuture.get()

                // 重要：先解除之前的所有 binding
                cameraProvider.unbindAll()

                // 延遲一點點確保 unbind 完成
                Thread.sleep(100)

                preview = Preview.Builder()
                    .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                    .setTargetRotation(rotation)
                    .build()

                // 綁定 Preview
                preview?.setSurfaceProvider(previewView.surfaceProvider)

                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
                // imageAnalyzer always gets the newest RGBA frame rather than a queue of old ones.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(IMAGE_CAPTURE_SIZE)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                imageAnalysis.setAnalyzer(cameraExecutor, imageAnalyzer)

                // 一次性綁定 Preview 和 ImageAnalysis
                camera = cameraProvider.bindToLifecycle(
                    this,
                    cameraSelector,
                    imageAnalysis,
                    preview!!
                )

                // Success clears the in-flight guard and the failure count, so a later failure
                // starts from zero retries again.
                isCameraBinding = false
                bindRetryCount = 0

                Timber.d("Camera binding successful")

                // Each successful bind replaces the previous bind's observer. It only acts while
                // the current step is an AntiFraudFlow. OPEN ends an interruption, CLOSED, CLOSING
                // and PENDING_OPEN start one, and OPENING changes nothing.
                camera?.cameraInfo?.cameraState?.removeObservers(this)
                camera?.cameraInfo?.cameraState?.observe(this) { cameraState: CameraState ->
                    val flow = viewModel.currentStepFlow.value as? AntiFraudFlow ?: return@observe
                    when (cameraState.type) {
                        CameraState.Type.OPEN -> {
                            flow.handleInterruptionEnded()
                        }
                        CameraState.Type.CLOSED,
                        CameraState.Type.CLOSING,
                        CameraState.Type.PENDING_OPEN -> {
                            flow.handleInterruptionStarted()
                        }
                        CameraState.Type.OPENING -> {}
                    }
                }

                // Tap to focus
                val cameraControl = camera?.cameraControl
                // Only ACTION_DOWN is consumed and starts autofocus on the touched point. The
                // focus cancels itself after 3 seconds, and every other event returns false.
                previewView.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        // 获取触摸点坐标
                        val x = event.x
                        val y = event.y

                        // 使用 MeteringPointFactory 转换触摸点
                        val factory = previewView.meteringPointFactory
                        val point = factory.createPoint(x, y)

                        // 创建 FocusMeteringAction
                        val action = FocusMeteringAction.Builder(point)
                            .addPoint(point, FocusMeteringAction.FLAG_AF)
                            .setAutoCancelDuration(3, TimeUnit.SECONDS)
                            .build()

                        // 开始聚焦
                        cameraControl?.startFocusAndMetering(action)
                        return@setOnTouchListener true
                    }
                    false
                }
            } catch (e: ExecutionException) {
                e.printStackTrace()
                Timber.e(e, "Camera binding failed: ExecutionException")
                isCameraBinding = false
                bindRetryCount++
                // 失敗後延遲重試
                previewView.postDelayed({
                    // The retry is skipped once the activity is finishing or destroyed, so a late
                    // callback doesn't bind a dead lifecycle.
                    if (!isFinishing && !isDestroyed) {
                        bindCamera()
                    }
                }, 500)
            } catch (e: InterruptedException) {
                // An interruption is counted but not retried. The camera stays unbound until
                // onResume calls bindCamera again.
                e.printStackTrace()
                Timber.e(e, "Camera binding failed: InterruptedException")
                isCameraBinding = false
                bindRetryCount++
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e, "Camera binding failed: ${e.message}")
                isCameraBinding = false
                bindRetryCount++
                // 通用異常也進行重試
                previewView.postDelayed({
                    if (!isFinishing && !isDestroyed) {
                        bindCamera()
                    }
                }, 500)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * The order here matters. The layout must be set before any lazy view is read, and the theming
     * coroutine must set isUIThemeApplied before updateScopeView can reveal the camera views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // shouldExit comes from the base class. When it is true, nothing below runs, including the
        // back callback registration.
        if (shouldExit()) return

        // AuthMe has to be initialised before this screen can run.
        if (AuthMe.context == null) {
            Timber.w("[OCRActivity] launched before AuthMe.init(context); finishing with UnInitialized")
            returnError(AuthMeResult.UnInitialized)
            return
        }

        // FLAG_SECURE stops screenshots of this window and keeps it from appearing on non-secure
        // displays, since it shows identity documents.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.activity_ocr)
        setupStatusBarAppearance(
            useDarkIcons = false
        )

        initLoading.visibility = View.VISIBLE
        // InitLoadingTimeout runs in its own coroutine so it can watch the initial loading view
        // while the options are still loading.
        lifecycleScope.launch { InitLoadingTimeout(this@OCRActivity).observe() }

        lifecycleScope.launch {
            // Theming waits for the options, and everything after this call, including observers,
            // step setup and camera binding, runs only once they are available.
            AuthMe.getOption()
            ocrView.applyUiOptions(AuthMe.originalUiOptionResponse)
            UIOptionUtils.setMajorButton(popupBtn)
            UIOptionUtils.setTitleOneDarkMode(ocrView.txtOcrHintDesc)
            UIOptionUtils.setTitleTwo(loadingView.findViewById<AppCompatTextView>(com.solsato.lib.ui.R.id.txt_loading))
            LoadingUtils.setupLoadingView(
                loadingView,
                true,
            )
            UIOptionUtils.setTitleTwo(initLoading.findViewById<AppCompatTextView>(com.solsato.lib.ui.R.id.txt_loading))
            LoadingUtils.setupLoadingView(
                initLoading,
                true,
            )
            UIOptionUtils.setBodyThreeDarkMode(ocrView.txtOcrStatement)
            ocrView.txtOcrStatement.visibility =
                if (AuthMe.uiOption.isStatementEnabled) View.VISIBLE else View.GONE
            UIOptionUtils.setMajorButton(ocrView.btnDone)
            UIOptionUtils.setMinorButton(ocrView.btnRedo)
            UIOptionUtils.setTitleOne(ocrView.txtResultTitle)
            UIOptionUtils.setEkycCloseButton(ocrView.btnClose)
            isUIThemeApplied.set(true)

            initView()
            observeViewModel()
            observeCommonViewModel()
            // Observers are attached before the steps start, so no early step or hint emission is
            // missed.
            startViewModel()
            if (allPermissionsGranted()) {
                // shouldExit is checked again because the options load may have suspended, and the
                // state may have changed in the meantime.
                if (shouldExit()) return@launch
                // Posting delays the bind until previewView has been laid out, so its display and
                // surface provider are available.
                previewView.post {
                    bindCamera()
                }
            } else {
                initializePermissionRequest()
            }
        }

        // Registered with this activity as lifecycle owner, so the dispatcher only uses the
        // callback while the activity is at least started.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        durationFromShow = System.currentTimeMillis()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // onSupportNavigateUp returns OCR_Canceled once, unless a result is shown and scanning
        // restarts instead.
        if (checkResultEnable && ocrView.resultContainer.visibility == View.VISIBLE) {
            ocrView.txtOcrHintDesc.visibility = View.VISIBLE
        }
        onSupportNavigateUp()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Handle the permissions result here
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // An empty grantResults, which Android delivers when a request is interrupted, still
            // passes all(), so bindCamera is called in that case too.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                bindCamera()
                return
            }
        }

        // Check if users select [Ask me again] / [Don't ask agian] in camera permission request.
        REQUIRED_PERMISSIONS.forEach {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, it)) {
                popupView.findViewById<TextView>(com.solsato.lib.ui.R.id.txt_popup_dialog_title).text =
                    getString(com.solsato.lib.ui.R.string.sdk_general_error_cameraNotFound_title)
                popupView.findViewById<TextView>(com.solsato.lib.ui.R.id.txt_popup_dialog_desc).text =
                    getString(com.solsato.lib.ui.R.string.sdk_general_error_cameraNotFound_content)
                popupView.visibility = View.VISIBLE
                popupView.findViewById<AppCompatButton>(com.solsato.lib.ui.R.id.btn_popup_confirm).also {
                    UIOptionUtils.setMajorButton(it)
                }.setOnClickListener {
                    ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
                }
                return
            }
        }

        // Permissions are denied: return an error to the caller.
        popupView.findViewById<TextView>(com.solsato.lib.ui.R.id.txt_popup_dialog_title).text =
            getString(com.solsato.lib.ui.R.string.sdk_general_error_cameraNotFound_title)
        popupView.findViewById<TextView>(com.solsato.lib.ui.R.id.txt_popup_dialog_desc).text =
            getString(com.solsato.lib.ui.R.string.sdk_general_error_cameraNotFound_content)
        popupView.visibility = View.VISIBLE
        popupView.findViewById<AppCompatButton>(com.solsato.lib.ui.R.id.btn_popup_confirm).also {
            UIOptionUtils.setMajorButton(it)
        }.setOnClickListener {
            // After a final denial the button ends the screen with
            // CameraRuntimePermissionException rather than asking again.
            returnError(AuthMeResult.CameraRuntimePermissionException)
        }
    }

    /**
     * Always returns true. Which branch runs depends only on whether ocrView is showing its
     * complete page.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (ocrView.completePage) {
            // 清空所有Step的資料，重新啟動。
            OCRViewModel.resetSteps(viewModel)
            // The detect state is reset on a later UI pass, after resetSteps has run.
            previewView.post {
                ocrView.resetDetectState()
            }
        } else {
            loadingView.visibility = View.VISIBLE
            // The spinner is shown without its text while cancelStep runs. afterCancel restores
            // the text before returning OCR_Canceled.
            loadingView.findViewById<View>(com.solsato.lib.ui.R.id.txt_loading).visibility = View.GONE
            val afterCancel = {
                loadingView.visibility = View.GONE
                loadingView.findViewById<View>(com.solsato.lib.ui.R.id.txt_loading).visibility = View.VISIBLE
                returnError(AuthMeResult.OCR_Canceled)
            }
            viewModel.viewModelScope.launch {
                viewModel.cancelStep(afterCancel)
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // 暫停時釋放 Camera binding
        if (::cameraProvider.isInitialized) {
            // Dropping the bindings releases the camera while paused. onResume rebinds it.
            cameraProvider.unbindAll()
        }
        val flow = viewModel.currentStepFlow.value as? AntiFraudFlow
        // For an AntiFraudFlow step, pausing counts as an interruption, the same as a camera
        // CLOSED or CLOSING state in the observer set up by bindCamera.
        flow?.handleInterruptionStarted()
    }

    override fun onResume() {
        super.onResume()
        // Both guards are reset, so returning to the screen always allows one fresh bind, even
        // after retries were used up or a pending bind never finished.
        isCameraBinding = false
        bindRetryCount = 0

        // 回到活動時重新綁定 Camera
        if (allPermissionsGranted()) {
            // Nothing is bound here without permission. That case is handled by the permission
            // request and its result callback.
            previewView.post {
                bindCamera()
            }
        }
        val flow = viewModel.currentStepFlow.value as? AntiFraudFlow
        flow?.handleInterruptionEnded()
    }

    override fun onStop() {
        super.onStop()
        // 解除所有 Camera binding
        preview?.setSurfaceProvider(null)
        if (::cameraProvider.isInitialized) {
            cameraProvider.unbindAll()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only levels at or above TRIM_MEMORY_RUNNING_CRITICAL release the animation residue.
        // Milder levels keep it.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Timber.d("[OCRActivity] onTrimMemory level=$level \u2014 releasing animation residue")
            ocrView.releaseAnimationResidue()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // View cleanup runs first, before the analyzer and coroutines are stopped.
        ocrView.cleanup()
        vOcrScope?.stop()
        // Stop the analyzer and cancel its coroutines.
        imageAnalyzer.running = false
        // Setting running to false comes before the scope is cancelled, so a frame already in the
        // executor can see the stop flag.
        imageAnalyzer.scope.coroutineContext.cancel()
        // The view model is not held by a store, so its steps' coroutines are cancelled here.
        viewModel.viewModelScope.cancel()
        // Reset the plugin's activity controller, then disable the plugin engine.
        OCRFactory.iActivityController?.reset()
        // The controller is reset before the plugin is disabled, so it is cleared while the plugin
        // still exists.
        OCRFactory.disablePlugin()
        // 解除所有 Camera binding
        releaseCameraResources()

        // The references are dropped after the unbind, so nothing keeps the bound camera alive
        // past this activity.
        camera = null
        preview = null

        // 清除 BackPressedCallback 防止洩漏
        onBackPressedCallback.remove()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The special codes are checked before the request code, so retry, guide-back and
        // nothing-back are handled the same way for any child activity.
        when (resultCode) {
            RESULT_RETRY -> {
                // A retry from the result page steps ocrFlow back one step and resets the view
                // model steps, so scanning resumes on that previous step.
                ocrView.resetDetectState()
                ocrFlow.previousStep()
                OCRViewModel.resetSteps(viewModel)
                return
            }
            GUIDE_BACK -> {
                // Guide-back finishes without calling setAuthmeResult, so the caller gets whatever
                // result was set before, if any.
                finish()
                return
            }
            NOTHING_BACK -> {
                return
            }
        }
        if (requestCode == REQUEST_CODE_PLUGIN) {
            // A non-OK plugin result is passed straight through to the caller, keeping the
            // plugin's code and data.
            if (resultCode != RESULT_OK) {
                setAuthmeResult(resultCode, data)
                finish()
                return
            }
            // An OK plugin result without a PluginResult under "VALUE_RESULT_DATA" is ignored, and
            // the screen stays on the current step.
            val pluginResult = data
                ?.getParcelableExtra<PluginResult>("VALUE_RESULT_DATA")
                ?: return
            nextFlow(pluginResult)
            return
        }
        // Any other child result, such as the result page's, is forwarded as is, and the screen
        // closes.
        setAuthmeResult(resultCode, data)
        finish()
    }

    companion object {
        /**
         * This code is both passed to the plugin controller and matched in onActivityResult. Its
         * value must not equal any request code used for the result page.
         */
        const val REQUEST_CODE_PLUGIN = 1009009

        /**
         *   Intent extras
         */

        const val VALUE_STEP_LIST = "VALUE_STEP_LIST"

        /**
         *   Activity for result
         */
        const val VALUE_NEED_CONFIRM = "VALUE_NEED_CONFIRM"
        const val VALUE_DISPLAY_RESULT_PAGE = "VALUE_DISPLAY_RESULT_PAGE"
        const val VALUE_RESULT_EDITABLE = "VALUE_RESULT_EDITABLE"
        const val VALUE_CHECK_RESULT_ENABLE = "VALUE_CHECK_RESULT_ENABLE"
        const val VALUE_WATER_MARK = "VALUE_WATER_MARK"
        /**
         * The same "request_code" key is also written on the result page Intent in successFinish.
         */
        const val VALUE_REQUEST_CODE = "request_code"
        /**
         * These child result codes must not collide with RESULT_OK (-1), RESULT_CANCELED (0) or
         * RESULT_RETRY (2) handled in onActivityResult.
         */
        const val GUIDE_BACK = 12345
        /**
         * Like GUIDE_BACK, this is matched on the result code alone, whatever the request code.
         */
        const val NOTHING_BACK = 56789

        @Deprecated(
            message = "This function has been deprecated in favor of start.",
            replaceWith = ReplaceWith("AuthmeUI.startOcr"),
            DeprecationLevel.WARNING
        )
        /**
         * The Intent puts no VALUE_CHECK_RESULT_ENABLE extra, so checkResultEnable is true for
         * screens started this way. The step list is derived from scanType.
         */
        @JvmStatic
        fun start(
            activity: Activity,
            needConfirm: Boolean,
            displayResultPage: Boolean,
            resultEditable: Boolean,
            scanType: ScanType,
            waterMark: Uri?,
            requestCode: Int
        ) {
            activity.startActivityForResult(
                Intent(activity, OCRActivity::class.java).apply {
                    putExtra(VALUE_WATER_MARK, waterMark)
                    putExtra(VALUE_REQUEST_CODE, requestCode)
                    putExtra(VALUE_NEED_CONFIRM, needConfirm)
                    putExtra(VALUE_DISPLAY_RESULT_PAGE, displayResultPage)
                    putExtra(VALUE_RESULT_EDITABLE, resultEditable)
                    putExtra(VALUE_STEP_LIST, scanType.stepList())
                }, requestCode
            )
        }

        @Deprecated(
            message = "This function has been deprecated in favor of start.",
            replaceWith = ReplaceWith("AuthmeUI.startOcr"),
            DeprecationLevel.WARNING
        )
        /**
         * The launcher delivers the result here, so requestCode is only stored as an extra, and it
         * becomes the request code the result page is started with.
         */
        @JvmStatic
        fun start(
            launcher: ActivityResultLauncher<Intent>,
            activity: Activity,
            needConfirm: Boolean,
            displayResultPage: Boolean,
            resultEditable: Boolean,
            scanType: ScanType,
            waterMark: Uri?,
            requestCode: Int
        ) {
            launcher.launch(
                Intent(activity, OCRActivity::class.java).apply {
                    putExtra(VALUE_WATER_MARK, waterMark)
                    putExtra(VALUE_REQUEST_CODE, requestCode)
                    putExtra(VALUE_NEED_CONFIRM, needConfirm)
                    putExtra(VALUE_DISPLAY_RESULT_PAGE, displayResultPage)
                    putExtra(VALUE_RESULT_EDITABLE, resultEditable)
                    putExtra(VALUE_STEP_LIST, scanType.stepList())
                }
            )
        }

        /**
         * A null intent gives null. Each of these typed getters wraps the same OCRResult that
         * castResult extracts.
         */
        @JvmStatic
        fun getTWIDResult(intent: Intent?): TWIDResult? =
            intent?.castResult()?.let { TWIDResult(it) }

        @JvmStatic
        fun getTWDriverLicenseResult(intent: Intent?): TWDriverLicenseResult? =
            intent?.castResult()?.let { TWDriverLicenseResult(it) }

        @JvmStatic
        fun getTWHealthResult(intent: Intent?): TwHealthResult? =
            intent?.castResult()?.let { TwHealthResult(it) }

        @JvmStatic
        fun getPassportResult(intent: Intent?): PassportResult? =
            intent?.castResult()?.let { PassportResult(it) }

        @Deprecated(
            message = "Use new extension api for castResult",
            ReplaceWith("IntentExt.castResult"),
        )
        /**
         * Reads the same "VALUE_RESULT_DATA" key under which successFinish stores the result it
         * returns.
         */
        @JvmStatic
        fun castResult(intent: Intent?): OCRResult? {
            return intent?.getParcelableExtra<OCRResult>("VALUE_RESULT_DATA")
        }
    }
}
