/*
 * Wraps an ID-card anti-fraud service behind the Detection interface. checkInit builds the service
 * through the model factory and passes it the model paths, the region and a frontal stage; until
 * it succeeds, detect does nothing. After that, each detect call replaces result with a fresh one
 * filled for the frame. pause and resume only toggle whether frames are processed, and the service
 * stays initialized. release clears isStarted and frees the service in a coroutine on MainScope.
 */
package com.solsato.lib.ocr.plugin.antispoofing

import android.graphics.Bitmap

import com.solsato.common.SizeHelper
import com.solsato.enginelib.engine.IDCardAntiFraudModelsPath
import com.solsato.enginelib.engine.IDCardAntiFraudService
import com.solsato.enginelib.engine.IDCardAntiFraudServiceResult
import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStageSetting
import com.solsato.enginelib.model.IDCardStatistic
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.model.domain.ServiceModelType

import java.io.IOException

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AntiSpoofingDetection constructor(
    private val modelFactory: ModelFactory,
) : Detection {

    /**
     * Replaced on each detect call while running, so validColor and callers see the last processed
     * frame's result.
     */
    override var result: IDCardAntiFraudServiceResult = IDCardAntiFraudServiceResult()

    /**
     * Set by initRoi; checkInit uses it only when it holds exactly 8 values (four x,y corner
     * pairs).
     */
    private var roi: FloatArray = floatArrayOf()

    lateinit var sizeHelper: SizeHelper

    private val cardStatistic = IDCardStatistic()

    val serviceRoi: FloatArray?
        get() = null

    override fun initRoi(roi: FloatArray) {
        this.roi = roi
    }

    override val info: String
        get() = cardStatistic.info

    private var isStarted = false
    private var isRunning = false

    private var scope = MainScope()
    private var antiFraudService: IDCardAntiFraudService? = null

    /**
     * Prepares the models once and starts the service on them over the region of initRoi (the
     * whole frame when none was given).
     */
    override suspend fun checkInit() {
        // Repeated calls don't rebuild the service; only release clears this flag.
        if (isStarted) return
        val service = modelFactory.createModel(
            ServiceModelType.IdCardAntiFraud, modelFactory.prepare(ServiceModelType.IdCardAntiFraud)
        ) as IDCardAntiFraudService
        val models = IDCardAntiFraudModelsPath().apply {
            // Paths are taken by position in modelPath; a missing index gives an empty path
            // instead of throwing.
            ocr00 = service.modelPath.getOrElse(0) { "" }
            ocr01 = service.modelPath.getOrElse(1) { "" }
            ocr01fb = service.modelPath.getOrElse(2) { "" }
            idcardantifraud00 = service.modelPath.getOrElse(3) { "" }
            ocr03 = service.modelPath.getOrElse(4) { "" }
        }
        // Any other size, empty included, falls back to the full normalized frame with corners
        // (0,0), (1,0), (1,1), (0,1).
        val area = if (roi.size == 8) roi else floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
        // Pair i of area becomes point i; for example, area[2] and area[3] become the second
        // corner's x and y.
        val serviceRoi = ServiceROI().apply {
            pointNumber = 4
            (0 until 4).forEach { points[it].x = area[it * 2]; points[it].y = area[it * 2 + 1] }
        }
        val stages = IDCardAntiFraudStageSetting().apply {
            stageNum = 1
            stages = listOf(IDCardAntiFraudStage.Frontal)
        }
        val code = service.init(models, ServiceUIParams(), serviceRoi, stages)
        // On a nonzero code the service is never stored and the flags stay false, so detect keeps
        // returning early and a later checkInit tries again.
        if (code != 0) throw IOException("Start anti-spoofing service failed: $code")
        antiFraudService = service
        isStarted = true
        isRunning = true
    }

    /**
     * Runs the service on the frame while running; paused, the last result stays.
     */
    override suspend fun detect(bitmap: Bitmap) {
        // Before a successful checkInit there is no service, and result keeps its previous value.
        val service = antiFraudService ?: return
        if (!isRunning) return
        // exec fills a new object, so a reference taken from an earlier result is not written to
        // by this frame.
        result = IDCardAntiFraudServiceResult().also { service.exec(bitmap, it) }
    }

    override fun validColor(): Boolean {
        // Strict comparison on the last result: a score of exactly 15 fails.
        return result.info.card.color.score > 15
    }

    override suspend fun stop() {
        antiFraudService?.stop()
    }

    override fun release() {
        // A later checkInit builds a new service, because this flag is cleared. The free call is
        // launched on MainScope and runs after release returns.
        isStarted = false
        scope.launch {
            antiFraudService?.free()
        }
    }

    override fun getJsonReport(): String? {
        // Null until checkInit has stored a service.
        return antiFraudService?.jsonReport
    }

    override fun pause() {
        // Only gates detect; the service is neither stopped nor freed.
        isRunning = false
    }

    override fun resume() {
        isRunning = true
    }
}
