/*
 * Drives a FAS liveness session from model creation to server verdict. create builds and
 * configures the FAS service and completes a deferred that start, run and destroy await. start
 * opens a server session and applies the server's threshold and timeout. run is then fed frames:
 * it saves each one, records its result, and stops on a pass or a failure. startUploadResult sends
 * the recorded frames to the repository, and getVerifyResultIsPass polls for the verdict. Most
 * calls switch to the executor's dispatcher.
 */
package com.solsato.lib.liveness

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.core.net.toUri
import com.solsato.engine.FASService
import com.solsato.engine.FASServiceResult
import com.solsato.engine.FASServiceStage
import com.solsato.engine.FASServiceStatus
import com.solsato.engine.FASServiceType
import com.solsato.lib.liveness.repository.LivenessRepository
import com.solsato.lib.liveness.repository.models.InitRequestModel
import com.solsato.lib.liveness.repository.models.InitResponseModel
import com.solsato.lib.liveness.repository.models.LivenessDetectRequestModel
import com.solsato.lib.liveness.repository.models.VerifyResultResponseModel
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.model.domain.ServiceModelType
import com.solsato.lib.utils.getLocalFile
import com.solsato.lib.utils.saveToFile
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Bitmap scale ratio, from 0 to 1.
 */
private const val BITMAP_SCALE_RATIO = 1.0

/**
 * Default fps.
 */
private const val DEFAULT_FPS = 2

class LivenessUseCase(
    private val isPassiveLiveness: Boolean,
    val isVerifyLiveness: Boolean = false,
    private val modelFactory: ModelFactory,
    private val faceRepository: LivenessRepository = LivenessFactory.getLivenessRepo(),
    executor: ExecutorService
) {

    /**
     * Used to name the saved frame files 0, 1, 2 and so on. It is reset by start and advanced
     * after each processed frame.
     */
    private var frameNumber = 0
    /**
     * Gates run. It is set only after a successful start and cleared by stop, which run also calls
     * itself on a pass or a failure.
     */
    private var isStart = false

    /**
     * The server session id from init, sent with the upload and used for verify polling. It stays
     * empty until start succeeds.
     */
    private var sessionID = ""

    /**
     * Begins at DEFAULT_FPS and is overwritten with the server's fasMaxFps on a successful init.
     */
    var fasMaxFps = DEFAULT_FPS

    /**
     * Every processed frame since the last retryLiveness, in order. start does not clear it.
     */
    private val results = mutableListOf<FasResult>()

    /**
     * create emits the face ROI once. With no replay, collectors must already be subscribed to
     * receive it.
     */
    private val _faceRect = MutableSharedFlow<RectF>()
    val faceRect = _faceRect.asSharedFlow()

    private val dispatcher = executor.asCoroutineDispatcher()

    suspend fun start(onFailure: (Throwable) -> Unit = {}) = withContext(dispatcher) {
        // Returns true only if init succeeded and fas.start did not throw. An init error goes to
        // onFailure and is then rethrown by getOrThrow, so fas.start and isStart are skipped.
        runCatching {
            Timber.d("start")
            val fas = getFasService()
            frameNumber = 0

            faceRepository.init(
                getInitRequest()
            ).onFailure {
                onFailure(it)
            }.onSuccess {
                Timber.d("529: $it")
                sessionID = it.id
                fasMaxFps = it.parameters.fasMaxFps

                updateFasParam(fas, it.parameters)
            }.getOrThrow()

            fas.start()

            isStart = true
        }.isSuccess
    }

    /**
     * Non-verify sessions send a null init request.
     */
    private fun getInitRequest() = if (isVerifyLiveness) {
        InitRequestModel(
            isVerifyLiveness
        )
    } else {
        null
    }

    private fun updateFasParam(fas: FASService, responseParameters: InitResponseModel.Parameters) {
        // The service params are read, changed and assigned back. The server's threshold is
        // converted to Float.
        val params = fas.params.apply {
            fASTh = responseParameters.fasThreshold.toFloat()
            timeoutSec = responseParameters.fasTimeout
        }

        fas.params = params
    }

    fun retryLiveness() {
        // Only the frame history is cleared. isStart, frameNumber and sessionID keep their values.
        results.clear()
    }

    suspend fun stop() = withContext(dispatcher) {
        Timber.d("stop")
        isStart = false
    }

    suspend fun create(): Boolean = withContext(dispatcher) {
        runCatching {
            Timber.d("create")
            modelFactory.prepare(ServiceModelType.FAS)

            // Fills the deferred with the created model or its error. A failed cast throws out of
            // map and reaches onFailure below.
            fasService.completeWith(
                modelFactory.createModel(ServiceModelType.FAS).map {
                    it as FASService
                }
            )

            getFasService().enable(true)

            if (isPassiveLiveness) {
                getFasService().setServiceType(FASServiceType.Passive, true)
            } else {
                getFasService().setServiceType(FASServiceType.Active, true)
            }

            // With a ratio of 1.0 the UI size equals LIVENESS_IMAGE_CAPTURE_SIZE, and the ROI rect
            // spans the whole normalized frame.
            getFasService().setUIParams(
                (LIVENESS_IMAGE_CAPTURE_SIZE.width * BITMAP_SCALE_RATIO).toInt(),
                (LIVENESS_IMAGE_CAPTURE_SIZE.height * BITMAP_SCALE_RATIO).toInt(),
                RectF(0.0f, 0.0f, 1.0f, 1.0f)
            )

            _faceRect.emit(getFasService().normalizedFaceROI)
        }.onFailure {
            // A failed prepare completes the deferred with its error, so later awaits rethrow it.
            fasService.completeExceptionally(it)
        }.isSuccess
    }

    suspend fun destroy() = withContext(dispatcher) {
        Timber.d("destroy")
        getFasService().enable(false)
    }

    /**
     * A Pass status before the Done stage does not end the run.
     */
    private fun isPass(result: FASServiceResult) =
        result.status == FASServiceStatus.Pass && result.stage == FASServiceStage.Done

    private fun isFailed(result: FASServiceResult) =
        result.status == FASServiceStatus.Failed

    suspend fun startUploadResult(): Boolean {
        Timber.d("719: startUploadResult")

        // Stopping first makes run return null for later frames while the upload is built.
        stop()

        // Takes the last non-zero score. For example, scores 0.4, 0.7, 0.0 give 0.7, and no
        // results or only zero scores give 0.0.
        val score = results.map {
            it.result.face.fas.score
        }.lastOrNull {
            it != 0.0f
        }?.toDouble() ?: 0.0

        // The pass field reflects only the last recorded result, and images and results keep the
        // same frame order.
        val requestModel = LivenessDetectRequestModel(
            sessionId = sessionID,
            images = results.map { it.file },
            pass = results.lastOrNull()?.result?.status == FASServiceStatus.Pass,
            score = score,
            results = results.map { it.result }
        )

        return faceRepository.detect(requestModel).isSuccess
    }

    // Polls the server until the verification is done.
    suspend fun getVerifyResultIsPass(): Boolean {
        // Each round waits 100 ms before asking again. A non-verify session returns false at once,
        // and a failed request throws from getOrThrow.
        delay(100)

        if (!isVerifyLiveness) {
            return false
        }

        val result = faceRepository.getVerifyResult(sessionID).getOrThrow()

        // Compares the raw status string with the enum constant's name. Any other status recurses
        // for another round.
        return if (result.status == VerifyResultResponseModel.Status.Done.name) {
            result.result.pass
        } else {
            getVerifyResultIsPass()
        }
    }

    suspend fun run(bitmap: Bitmap) = withContext(dispatcher) {
        // Also returns null after stop, including after any pass or failure, until start runs
        // again.
        if (!isStart) {
            Timber.d("not start")

            return@withContext null
        }

        // With a ratio of 1.0, a 640x480 frame is copied at 640x480.
        val target = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * BITMAP_SCALE_RATIO).toInt(),
            (bitmap.height * BITMAP_SCALE_RATIO).toInt(),
            true
        )

        val fas = getFasService()
        val result = fas.run(target)

        // The frame is saved before its result is judged, so failed and pending frames are
        // uploaded too.
        val file = getLocalFile("$frameNumber")
        file.saveToFile(target)

        results.add(
            FasResult(
                result = result,
                file = file
            )
        )

        // A pass stops the run and returns the saved frame's Uri. A failure stops the run without
        // a Uri, and any other result lets the run continue.
        if (isPass(result)) {
            stop()
            FasRunResult(
                service = result,
                passResultUrl = file.toUri()
            )
        } else {
            if (isFailed(result)) {
                stop()
            }
            FasRunResult(
                service = result,
                passResultUrl = null
            )
        }.also {
            // Advances only for frames that reached the service, never for the early null return.
            frameNumber += 1
        }
    }

    /**
     * Completed once by create(), with the service or with create's error. Every getFasService()
     * call suspends until then, so start, run and destroy wait for create rather than failing early.
     */
    private val fasService = CompletableDeferred<FASService>()

    private suspend fun getFasService() = fasService.await()
}
