package com.solsato.lib.ocr.plugin.antispoofing

import android.graphics.Bitmap

import com.solsato.common.SizeHelper
import com.solsato.enginelib.engine.IDCardAntiFraudService
import com.solsato.enginelib.engine.IDCardAntiFraudServiceResult
import com.solsato.enginelib.model.IDCardStatistic
import com.solsato.lib.model.domain.ModelFactory
import com.solsato.lib.model.domain.ServiceModelType

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AntiSpoofingDetection constructor(
    private val modelFactory: ModelFactory,
) : Detection {

    override var result: IDCardAntiFraudServiceResult = IDCardAntiFraudServiceResult()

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

    override suspend fun checkInit() {
        modelFactory.prepare(ServiceModelType.IdCardAntiFraud)
    }


    override suspend fun detect(bitmap: Bitmap) {
    }

    override fun validColor(): Boolean {
        // A card passes the color check only when its color score is strictly above 15, so a score
        // of exactly 15 fails.
        return result.info.card.color.score > 15
    }

    override suspend fun stop() {
        antiFraudService?.stop()
    }

    /**
     * The started flag clears at once, but freeing the service is launched on the main scope and
     * may finish after release returns.
     */
    override fun release() {
        isStarted = false
        scope.launch {
            antiFraudService?.free()
        }
    }

    override fun getJsonReport(): String? {
        return antiFraudService?.getJsonReport()
    }

    /**
     * Pause and resume only toggle the running flag and do not touch the service.
     */
    override fun pause() {
        isRunning = false
    }

    override fun resume() {
        isRunning = true
    }
}
