/*
 * Drives a face liveness check screen: startLiveness creates and starts the LivenessUseCase, then
 * handleResult turns each engine FASResult into a UiStatus or, for face-scale results, a timed
 * UiStage change. The flags running, isProcessing, uploading and cancelled are mutable state
 * shared by these coroutines, and isProcessing makes handleResult drop results while a stage
 * change is on screen. livenessUseCase is lateinit and must be assigned before startLiveness,
 * stopDetection or runUpload run. The upload goes through runUpload, which verifier can stop, and
 * ends by posting either an AuthMeResult or a not-passed event.
 */
package com.solsato.lib.liveness.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.solsato.enginelib.engine.FASResult
import com.solsato.enginelib.engine.FASStage
import com.solsato.enginelib.engine.FASStatus
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.extension.toLiveData
import com.solsato.lib.liveness.LivenessUseCase
import com.solsato.lib.ui.R
import com.solsato.lib.ui.common.CommonViewModel
import com.solsato.lib.ui.common.StringModel
import com.solsato.lib.ui.common.StringModel.Companion.from
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class LivenessViewModel : CommonViewModel() {

    private val liveFailed = MutableStateFlow(false)
    val liveFailedState = liveFailed.asStateFlow()

    val detectionActive = MutableStateFlow(false)
    val faceReady = MutableStateFlow(false)

    val _hintVisible = MutableStateFlow(false)

    val messageData = MutableLiveData<StringModel>()
    val message = messageData.toLiveData()
    val hintData = MutableLiveData<StringModel>()
    val hint = hintData.toLiveData()

    val frameBytes = MutableStateFlow<ByteArray?>(null)
    val _resultState = MutableLiveData<UiStatus>(UiStatus.NormalStatus)
    val resultState = _resultState.toLiveData()

    private val _stageState = MutableStateFlow<UiStage>(UiStage.IdleStage)
    val stageState = _stageState.asLiveData()
    private val _progressVisible = MutableLiveData<Boolean>(false)
    val progressVisible = _progressVisible.toLiveData()
    val titleText = MutableLiveData<String>().toLiveData()

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so the owner
     * sets it before any liveness or upload call.
     */
    lateinit var livenessUseCase: LivenessUseCase
    var isProcessing = false
    var running = false
    var uploading = false
    val _isBusy = MutableLiveData<Boolean>(false)
    val isBusy = _isBusy.toLiveData()

    val _notPassedEvent = MutableLiveData<Boolean>()
    var stopped = false
    var uploadSucceeded = false
    var cancelled = false

    private var lastBitmap: Bitmap? = null
    private var flipped = false
    /**
     * Optional gate that runUpload awaits; when it is null the upload goes ahead.
     */
    var verifier: (suspend () -> Boolean)? = null

    /**
     * The collector lives as long as viewModelScope, and distinctUntilChanged makes it react once
     * per change: detectionActive true and then faceReady true gives one true and one hint clear.
     */
    init {
        // Once detection is active and the face is ready, hide the hint
        combine(detectionActive.asStateFlow(), faceReady.asStateFlow()) { active, ready ->
            active && ready
        }.distinctUntilChanged().onEach { ready ->
            if (ready) _hintVisible.value = false
        }.launchIn(viewModelScope)
    }

    val lock = Mutex()

    /**
     * Only the three action stages have a prompt; every other stage, FAS_Stage_FaceScale included,
     * gives StringModel.None.
     */
    fun stageMessage(stage: FASStage): StringModel = when (stage) {
        FASStage.FAS_Stage_OpenMouth -> from(R.string.sdk_general_verify_error_needOpenMouth)
        FASStage.FAS_Stage_CloseMouth -> from(R.string.sdk_general_verify_error_needCloseMouth)
        FASStage.FAS_Stage_Smile -> from(R.string.sdk_general_verify_error_needSmile)
        else -> StringModel.None
    }

    /**
     * FAS_Pass, FAS_Failed and any other status not listed give StringModel.None.
     */
    fun statusMessage(status: FASStatus): StringModel = when (status) {
        FASStatus.FAS_NeedMoreFrame -> from(R.string.sdk_liveness_detection_needMoreFrame)
        FASStatus.FAS_NoFace -> from(R.string.sdk_general_verify_error_noFace)
        FASStatus.FAS_NeedOpenMouth -> from(R.string.sdk_general_verify_error_needOpenMouth)
        FASStatus.FAS_NeedCloseMouth -> from(R.string.sdk_general_verify_error_needCloseMouth)
        FASStatus.FAS_NeedOpenEyes -> from(R.string.sdk_general_verify_error_needOpenEyes)
        FASStatus.FAS_FaceNotAtCenter -> from(R.string.sdk_general_verify_error_faceNotAtCenter)
        FASStatus.FAS_FaceTooSmall -> from(R.string.sdk_general_verify_error_getCloser)
        FASStatus.FAS_FaceTooLarge -> from(R.string.sdk_general_verify_error_faceTooLarge)
        FASStatus.FAS_NeedFaceToCamera -> from(R.string.sdk_general_verify_error_needFaceToCamera)
        FASStatus.FAS_NeedSmile -> from(R.string.sdk_general_verify_error_needSmile)
        FASStatus.FAS_FaceMasked -> from(R.string.sdk_general_verify_error_noShelter)
        FASStatus.FAS_Motion -> from(R.string.sdk_general_verify_error_needKeepStill)
        else -> StringModel.None
    }

    /**
     * Face-scale results drive stage changes and every other result drives the status indicator. A
     * face-scale pass while the stage is still idle is ignored, so the large-scan stage is only
     * shown after some other stage.
     */
    suspend fun handleResult(result: FASResult) {
        if (result.stage == FASStage.FAS_Stage_FaceScale && result.status == FASStatus.FAS_Pass) {
            if (stageState.value == UiStage.IdleStage) return
        }
        // Set by emitStageState for its 2000 ms, so results that arrive during a stage change are
        // discarded.
        if (isProcessing) return
        if (result.stage == FASStage.FAS_Stage_FaceScale && result.status == FASStatus.FAS_FaceTooLarge) {
            emitStageState(UiStage.SmallScanStage, UiStage.DoneStage)
            return
        }
        if (result.stage == FASStage.FAS_Stage_FaceScale && result.status == FASStatus.FAS_Pass) {
            emitStageState(UiStage.LargeScanStage, UiStage.IdleStage)
            return
        }
        // Map the engine status to the UI status indicator
        val mapped = when (result.status) {
            // For example, FAS_Motion shows SuccessStatus, FAS_FaceTooSmall shows ErrorStatus, and
            // a status not listed falls to NormalStatus.
            FASStatus.FAS_NeedMoreFrame,
            FASStatus.FAS_Pass,
            FASStatus.FAS_Motion -> UiStatus.SuccessStatus

            FASStatus.FAS_NoFace,
            FASStatus.FAS_NeedOpenMouth,
            FASStatus.FAS_NeedCloseMouth,
            FASStatus.FAS_NeedOpenEyes,
            FASStatus.FAS_FaceNotAtCenter,
            FASStatus.FAS_FaceTooSmall,
            FASStatus.FAS_FaceTooLarge,
            FASStatus.FAS_NeedFaceToCamera,
            FASStatus.FAS_NeedSmile,
            FASStatus.FAS_FaceMasked,
            FASStatus.FAS_Failed,
            FASStatus.FAS_DepthFake,
            FASStatus.FAS_Error -> UiStatus.ErrorStatus

            else -> UiStatus.NormalStatus
        }
        // postValue works from any thread, and when several posts come quickly, observers may see
        // only the latest.
        _resultState.postValue(mapped)
    }

    // Shows the first stage for a while, then switches to the second one
    private suspend fun emitStageState(first: UiStage, second: UiStage) {
        // The indicator is reset and running is cleared before the wait. isProcessing stays true
        // for the whole 2000 ms until second is emitted, and if the coroutine is cancelled during
        // the delay the flags are not restored.
        _resultState.postValue(UiStatus.NormalStatus)
        running = false
        isProcessing = true
        _stageState.emit(first)
        delay(2000L)
        _stageState.emit(second)
        isProcessing = false
        running = true
    }

    /**
     * The 240x180 rect is centre-fitted into the source bounds and then rotated 270 degrees about
     * the source centre; createBitmap sizes the output to the transformed bounds. For a 480x360
     * source the scale is 2 and the result is 720x960.
     */
    fun rotateFrame(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val matrix = Matrix().apply {
            setRectToRect(
                RectF(0f, 0f, 240f, 180f),
                RectF(0f, 0f, w.toFloat(), h.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
            postRotate(270f, w / 2f, h / 2f)
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun startLiveness() {
        viewModelScope.launch { awaitLivenessCheck() }
    }

    /**
     * If create fails, liveFailedState becomes true and detection never starts; otherwise
     * runLivenessCheck continues in the same coroutine.
     */
    suspend fun awaitLivenessCheck() {
        if (!livenessUseCase.create()) {
            liveFailed.emit(true)
            return
        }
        runLivenessCheck()
    }

    private suspend fun runLivenessCheck() {
        running = true
        // A failed start posts AuthMeResult.LivenessFailed without marking detection active, and
        // running stays true.
        val started = livenessUseCase.start()
        if (!started) {
            _finished.postValue(AuthMeResult.LivenessFailed)
            return
        }
        detectionActive.emit(true)
        // The Boolean result is posted to _isTimeout only when it is true.
        val timeout = livenessUseCase.startTimeoutDetection()
        if (timeout) _isTimeout.postValue(true)
    }

    /**
     * Calls stop and then stopService; detectionActive and running are not reset here.
     */
    fun stopDetection() {
        livenessUseCase.stop()
        livenessUseCase.stopService()
    }

    fun startUpload() {
        // The uploading flag keeps repeated calls from launching a second upload.
        cancelled = true
        if (!uploading) {
            // Setting a LiveData value requires the main thread, so startUpload must be called
            // from it.
            _isBusy.value = true
            uploading = true
            viewModelScope.launch {
                SuccessFlowLambda(this@LivenessViewModel)()
            }
        }
    }

    /**
     * cancelled is reset and the indicator is set to ErrorStatus before the verifier is asked.
     */
    suspend fun runUpload() {
        cancelled = false
        _resultState.postValue(UiStatus.ErrorStatus)
        // Only an explicit false from the verifier stops the upload
        val allow = verifier?.invoke()
        if (allow == false) return
        // After a 100 ms pause, progress is shown with the pair true and 0, and the upload result
        // is awaited.
        delay(100L)
        _showProgress.postValue(true to 0)
        uploading = true
        // viewModelScope runs on the main dispatcher, so this direct value set is allowed when the
        // coroutine comes from startUpload.
        _isBusy.value = true
        uploadSucceeded = livenessUseCase.startUploadResult()
        uploading = false
        // On failure, busy is cleared and _notPassedEvent fires. On success, busy stays true, the
        // progress view shows for 2000 ms, and then _finished receives
        // AuthMeResult.LivenessNotPass.
        if (!uploadSucceeded) {
            _isBusy.value = false
            _notPassedEvent.value = true
            return
        }
        _progressVisible.postValue(true)
        delay(2000L)
        _finished.postValue(AuthMeResult.LivenessNotPass)
    }

    /**
     * Shows success, shows progress after 100 ms and then suspends another 600 ms, so the caller
     * resumes about 700 ms after the call.
     */
    suspend fun showFeedback() {
        _resultState.postValue(UiStatus.SuccessStatus)
        delay(100L)
        _progressVisible.postValue(true)
        delay(600L)
    }

    companion object {
        var instanceCount: Int = 0
    }
}
