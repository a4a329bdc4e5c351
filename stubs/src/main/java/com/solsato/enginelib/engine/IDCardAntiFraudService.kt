// Stand-in for the maker's engine library: the ID card anti-fraud service, as the model factory creates it and the anti-fraud and thickness steps run it.
package com.solsato.enginelib.engine

import android.graphics.Bitmap
import android.graphics.RectF
import com.solsato.enginelib.model.IDCardAntiFraudModelsInfo
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams

/**
 * Walks the stages it was initialised with. A good frame shows the card matching the region at
 * least cardMatchTh (see [FrameMeasure]) and, with the "thickness_detector" option, the card's
 * edge under at least imageThicknessTh of its width. [FRAMES_PER_STAGE] good frames in a row pass
 * a stage (StagePass, a key frame); the frame passing the last stage answers Pass, the frames
 * after it stage Done with Pass. A frame without the card answers NoCard and restarts the count.
 */
class IDCardAntiFraudService(lock: Any) : CoreService(lock) {

    private val params = IDCardAntiFraudParams()
    private val options = mutableMapOf<String, String>()
    private var roi = RectF(0f, 0f, 1f, 1f)
    private var stages: List<IDCardAntiFraudStage> = emptyList()
    private var stageIndex = 0
    private var goodFrames = 0

    fun init(models: IDCardAntiFraudModelsPath, uiParams: ServiceUIParams, roi: ServiceROI, stageSetting: IDCardAntiFraudStageSetting): Int {
        this.roi = FrameMeasure.bounds(roi)
        params.copyFrom(IDCardAntiFraudParams())
        options.clear()
        stages = stageSetting.stages.take(stageSetting.stageNum)
        stageIndex = 0
        goodFrames = 0
        return begin(listOf(models.ocr00, models.ocr01, models.ocr01fb, models.idcardantifraud00, models.ocr03))
    }

    fun setOption(name: String, value: String): Int {
        options[name] = value
        return 0
    }

    fun exec(bitmap: Bitmap, result: IDCardAntiFraudResult): Int {
        if (!started) return NOT_STARTED
        val frame = FrameMeasure(bitmap)
        frames++
        result.isKeyFrame = false
        if (stageIndex >= stages.size) {
            result.stage = IDCardAntiFraudStage.Done
            result.status = IDCardAntiFraudStatus.IDCardFraud_Pass
            return 0
        }
        val stage = stages[stageIndex]
        result.stage = stage
        val thickness = options["thickness_detector"] == "enable"
        if (frame.match(roi) < params.cardMatchTh || (thickness && frame.edge < params.imageThicknessTh)) {
            goodFrames = 0
            result.status = IDCardAntiFraudStatus.IDCardFraud_NoCard
            return 0
        }
        goodFrames++
        if (goodFrames < FRAMES_PER_STAGE) {
            result.status = stage.need()
            return 0
        }
        goodFrames = 0
        stageIndex++
        passed++
        result.isKeyFrame = true
        result.status = if (stageIndex == stages.size) IDCardAntiFraudStatus.IDCardFraud_Pass else IDCardAntiFraudStatus.IDCardFraud_StagePass
        return 0
    }

    /** The plugin's form: Pass once the card matches the region; the colour score of the card's box. */
    fun exec(bitmap: Bitmap, result: IDCardAntiFraudServiceResult): Int {
        if (!started) return NOT_STARTED
        val frame = FrameMeasure(bitmap)
        frames++
        result.status = if (frame.match(roi) >= params.cardMatchTh) IDCardAntiFraudServiceStatus.Pass.also { passed++ }
        else IDCardAntiFraudServiceStatus.NoCard
        result.info.card.color.score = frame.colour
        return 0
    }

    fun getParam(out: IDCardAntiFraudParams) = out.copyFrom(params)

    fun setParam(value: IDCardAntiFraudParams) = params.copyFrom(value)

    fun getDebugInfo(setting: IDCardAntiFraudDebugInfoSetting, info: IDCardAntiFraudDebugInfo) {
        if (setting.outputParams) info.params.copyFrom(params)
        if (setting.outputCardMatchRoi) info.cardMatchRoi.apply {
            p1.x = roi.left; p1.y = roi.top
            p2.x = roi.right; p2.y = roi.top
            p3.x = roi.right; p3.y = roi.bottom
            p4.x = roi.left; p4.y = roi.bottom
        }
    }

    private fun IDCardAntiFraudStage.need() = when (this) {
        IDCardAntiFraudStage.Left -> IDCardAntiFraudStatus.IDCardFraud_NeedDeformationLeft
        IDCardAntiFraudStage.Right -> IDCardAntiFraudStatus.IDCardFraud_NeedDeformationRight
        IDCardAntiFraudStage.Up -> IDCardAntiFraudStatus.IDCardFraud_NeedDeformationUp
        IDCardAntiFraudStage.Down -> IDCardAntiFraudStatus.IDCardFraud_NeedDeformationDown
        else -> IDCardAntiFraudStatus.IDCardFraud_NeedDeformationFrontal
    }

    companion object {
        /** Good frames in a row that pass one stage. */
        const val FRAMES_PER_STAGE = 2

        /**
         * The models this service reads, in modelPath order.
         */
        private val MODELS = arrayOf("ocr00", "ocr01", "ocr01fb", "idcardantifraud00", "ocr03")

        /**
         * Fills info with the names and major versions of the models this service needs.
         */
        @JvmStatic
        fun jniGetVersion(info: IDCardAntiFraudModelsInfo) {
            info.names = MODELS.copyOf()
            info.versions = Array(MODELS.size) { MODEL_MAJOR_VERSION }
        }
    }
}
