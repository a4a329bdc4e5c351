/*
 * Runs the face liveness check on the front camera. onCreate builds the LivenessUseCase first,
 * because the observers, the face-rect collector and startVerifyCoroutine all read it through the
 * view model. The camera analyzer posts frames to analyzer.image, and onFrame throttles them
 * before the frame lambdas run. onDestroy tears things down in order: camera, then the use case,
 * then its executor.
 */
package com.solsato.lib.liveness.ui

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.liveness.LIVENESS_IMAGE_CAPTURE_SIZE
import com.solsato.lib.liveness.LivenessUseCase
import com.solsato.lib.model.domain.ModelFactoryImpl
import com.solsato.lib.model.repository.ModelRepository
import com.solsato.lib.ui.common.BaseCameraActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The face liveness screen: the front camera's frames go through LivenessAnalyzer to the view
 * model, whose stages, hints and status drive the overlay; the view model's finish value comes back
 * to the caller under VALUE_RESULT_DATA.
 */
class LivenessActivity : BaseCameraActivity() {

    override val viewModel: LivenessViewModel by viewModels()

    /**
     * Its image LiveData is the only path frames take into the check, and it is observed in
     * onCreate.
     */
    private val analyzer = LivenessAnalyzer()
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Handed to the use case; it is shut down only after DestroyLivenessLambda has finished in
     * onDestroy.
     */
    private val livenessExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set only once the use case exists, so onDestroy does not tear down a use case that was never
     * built.
     */
    private var started = false
    private var lastFrameTime = 0L

    val drawView: LivenessUIView by lazy { findViewById(R.id.drawView) }
    val textTips: TextView by lazy { findViewById(R.id.textTips) }
    val viewLivenessInfo: View by lazy { findViewById(R.id.viewLivenessInfo) }
    private val previewView: PreviewView by lazy { findViewById(R.id.preview) }
    private val btnClose: View by lazy { findViewById(R.id.btn_close) }
    private val loadingView: View by lazy { findViewById(com.solsato.lib.ui.R.id.view_loading) }

    /**
     * Where the tips sit: "bottom" puts them just above the face oval, anything else at the top.
     */
    var currentDirection: String = "top"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On an early exit nothing below runs and started stays false.
        if (shouldExit()) return

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_liveness)
        currentDirection = AuthMe.uiOption.titleOneDarkMode.direction ?: "top"

        // getOrThrow rethrows a failure to get the model repository, so onCreate itself throws
        // before started is set.
        viewModel.livenessUseCase = LivenessUseCase(
            previewSize = AuthmeSize(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels),
            modelFactory = ModelFactoryImpl(ModelRepository.getRepository(AuthMe.context).getOrThrow()),
            executor = livenessExecutor,
            displayDensity = resources.displayMetrics.density
        )
        started = true
        btnClose.setOnClickListener { lifecycleScope.launch { CancelLambda(viewModel)() } }
        observeViewModel()
        analyzer.image.observe(this) { onFrame(it) }

        // The ROI is emitted once by the use case's start, so it is collected before the check starts.
        lifecycleScope.launch {
            // A rect top of 0.3 on a draw view 2000 px high gives an offset of 600 px. Every
            // emission adds another pre-draw listener.
            viewModel.livenessUseCase.faceRect.collect { rect ->
                drawView.setFaceNormalizedRect(rect)
                val density = resources.displayMetrics.density
                // Dp are turned into pixels by hand: at density 3, the margin is 48 px and the
                // padding and spacing are 72 px each.
                viewLivenessInfo.viewTreeObserver.addOnPreDrawListener(
                    LivenessPreDrawListener(
                        this@LivenessActivity,
                        offset = (rect.top * drawView.height).toInt(),
                        margin = (16 * density).toInt(),
                        padding = (24 * density).toInt(),
                        spacing = (24 * density).toInt()
                    )
                )
            }
        }
        // Launched after the faceRect collector, so that collector is already queued when the
        // check emits its ROI.
        lifecycleScope.launch { viewModel.startVerifyCoroutine() }

        if (allPermissionsGranted()) {
            // Posting defers binding until the preview view's queue runs, after onCreate has
            // returned.
            previewView.post { bindCamera() }
        } else {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS)
        }
    }

    private fun observeViewModel() {
        viewModel.stageState.observe(this) { drawView.updateUiStage(it) }
        viewModel.resultState.observe(this) { drawView.setUIStatus(it) }
        viewModel.message.observe(this) { textTips.text = it.getValue(this) }
        // A hint, when there is one, stands in place of the stage's message.
        viewModel.hint.observe(this) { hint ->
            hint.getValue(this).takeIf { it.isNotEmpty() }?.let { textTips.text = it }
        }
        lifecycleScope.launch {
            viewModel._hintVisible.collect { viewLivenessInfo.visibility = if (it) View.VISIBLE else View.GONE }
        }
        // showProgress can both show and hide the loading view, while progressVisible below only
        // shows it.
        viewModel.showProgress.observe(this) { loadingView.visibility = if (it.first) View.VISIBLE else View.GONE }
        viewModel.progressVisible.observe(this) { if (it) loadingView.visibility = View.VISIBLE }
        // The close button is disabled while the view model is busy, so a cancel cannot overlap
        // that work.
        viewModel.isBusy.observe(this) { btnClose.isEnabled = !it }
        lifecycleScope.launch {
            viewModel.liveFailedState.collect { if (it) returnError(AuthMeResult.LivenessFailed) }
        }
        // The result could not be uploaded: after the notice the check starts again without the old image.
        viewModel._notPassedEvent.observe(this) {
            // A null or false value, such as the reset of the event, is ignored.
            if (it != true) return@observe
            showRetryDialog(com.solsato.lib.ui.R.string.sdk_general_error_alert_serverError) {
                lifecycleScope.launch {
                    ClearPassedLambda(viewModel)()
                    // The stopped flag is cleared before verification starts again.
                    viewModel.stopped = false
                    viewModel.startVerifyCoroutine()
                }
            }
        }
        // On timeout the check stops and what was gathered is uploaded.
        viewModel.isTimeout.observe(this) {
            if (it != true) return@observe
            // Detection is stopped first, so no further frames feed the check while the capture is
            // uploaded.
            viewModel.stopDetection()
            lifecycleScope.launch { CaptureStopLambda(viewModel)() }
        }
        viewModel.finished.observe(this) {
            when (it) {
                is AuthMeResult.Success -> returnSuccess(it)
                is AuthMeResult.Failed -> returnError(it)
                else -> Unit
            }
        }
    }

    /**
     * Frames come at most fasMaxFps a second, and only while the check runs. The camera gives no
     * depth frame, so FrameLivenessLambda hands each frame to the plain check.
     */
    private fun onFrame(frame: Bitmap) {
        // Frames that arrive while the check is not running are dropped without moving
        // lastFrameTime.
        if (!viewModel.running) return
        val now = System.currentTimeMillis()
        // With fasMaxFps 10 the gap is 100 ms. A value of zero or below is raised to 1, giving one
        // frame a second instead of a division by zero.
        if (now - lastFrameTime < 1000L / viewModel.livenessUseCase.fasMaxFps.coerceAtLeast(1)) return
        // Only accepted frames move the time mark, so dropped frames do not delay the next one.
        lastFrameTime = now
        lifecycleScope.launch {
            EmitTrueLambda(viewModel)()
            FrameLivenessLambda(viewModel, frame, null)()
        }
    }

    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    private fun bindCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            // Kept so that onDestroy can unbind the use cases.
            val provider = providerFuture.get().also { cameraProvider = it }
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // STRATEGY_KEEP_ONLY_LATEST drops frames while the analyzer is busy rather than
            // queueing them.
            val analysis = ImageAnalysis.Builder()
                .setTargetResolution(LIVENESS_IMAGE_CAPTURE_SIZE)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(cameraExecutor, analyzer)
            // Unbinding first means that calling bindCamera again does not leave an earlier
            // binding on this lifecycle.
            provider.unbindAll()
            provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE_PERMISSIONS) return
        // An empty result array, as from an interrupted request, counts as a denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) bindCamera()
        else returnError(AuthMeResult.CameraRuntimePermissionException)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The camera stops before the use case is destroyed, so no new frames reach it during
        // teardown.
        cameraProvider?.unbindAll()
        cameraExecutor.shutdown()
        // runBlocking holds the main thread until the use case is destroyed, and only then is its
        // executor shut down.
        if (started) runBlocking { DestroyLivenessLambda(viewModel)() }
        livenessExecutor.shutdown()
    }
}
