/*
 * Supplies a scan step that does no camera or model work and instead passes stored data to a
 * detector callback, tagged with the subclass's NFCPluginType. The engine hooks are empty, run()
 * emits nothing, fps is 0, the ROI is an empty array and the animation is a single STOP.
 * setMapData must be called before start(), because start() reads the detector and map it stores.
 */
package com.solsato.lib.ocr.step_flow

import com.solsato.lib.common.IOCRDetect
import com.solsato.lib.ocr.data.api.response.InitScanParameter
import com.solsato.lib.ocr.data.api.response.UploadImageType
import com.solsato.lib.ocr.repository.IOCRRepository
import com.solsato.lib.ocr.template.EngineRunResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import timber.log.Timber

abstract class BaseNFCStepFlow (repository: IOCRRepository):
    StepFlow(repository) {
    abstract val NFCPluginType: String

    override suspend fun prepareEngine() {
    }

    override suspend fun init(remoteParams: InitScanParameter) {

    }

    override var fps: Int = 0
    override val animationState: Flow<AnimationState>?
        get() = flowOf(
            AnimationState.STOP
        )

    override suspend fun start() {
        isRunning = true
        // With no prior setMapData call the detector is null and nothing fires; the added pair
        // overrides any existing key, so {"a":"1","nfcType":"x"} with type "y" gives
        // {"a":"1","nfcType":"y"}.
        detector?.onFinish?.invoke(mapData + mapOf(Pair("nfcType", NFCPluginType)));
    }

    private var detector: IOCRDetect? = null;
    private var mapData: Map<String, String> = mapOf();

    override suspend fun resume() {
        isRunning = true
    }

    override fun run(): Flow<EngineRunResult> {
        return flowOf();
    }

    override suspend fun pause() {
        isRunning = false
    }

    override suspend fun stop(): String {
        isRunning = false
        return "";
    }

    override val cardMatchRoi: FloatArray?
        get() = FloatArray(0)

    override suspend fun finish(fraud: Boolean?,details: Map<String, String>, bitmapBase64: String?) {
        // Any Throwable from the face upload is only logged, so super.finish still runs with the
        // same arguments.
        try {
            if (bitmapBase64 != null) {
                uploadImage(UploadImageType.Face, bitmapBase64, mapOf(Pair("index", 0)));
            }
        } catch (e: Throwable) {
            Timber.e(e);
        }
        super.finish(fraud,details, bitmapBase64)
    }


    fun setMapData(
        detector: IOCRDetect?,
        map: Map<String, String>
    ){
        this.detector = detector;
        this.mapData = map;
    }


}
