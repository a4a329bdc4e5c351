// Stand-in for the maker's engine library: the card OCR service, as the model factory creates it and the OCR steps run it.
package com.solsato.enginelib.engine

import android.graphics.Bitmap
import android.graphics.RectF
import com.solsato.enginelib.model.CardOCRModelsInfo
import com.solsato.enginelib.model.ServiceROI
import com.solsato.enginelib.model.ServiceUIParams

/**
 * A frame passes when the card's box matches the region at least cardMatchTh, its sharpness
 * reaches imageBlurTh and its colour reaches idCardColorTh (see [FrameMeasure]).
 */
class CardOCRService(lock: Any) : CoreService(lock) {

    private val params = CardOCRParams()
    private var roi = RectF(0f, 0f, 1f, 1f)

    fun init(models: CardOCRModelsPath, uiParams: ServiceUIParams, roi: ServiceROI, cardClassName: String): Int {
        this.roi = FrameMeasure.bounds(roi)
        params.copyFrom(CardOCRParams())
        return begin(listOf(models.ocr00, models.ocr01, models.ocr01fb, models.ocr03))
    }

    fun exec(bitmap: Bitmap, result: CardOCRResult): Int {
        if (!started) return NOT_STARTED
        val frame = FrameMeasure(bitmap)
        frame.cropInto(debugImgCard)
        frames++
        result.status = when {
            frame.match(roi) < params.cardMatchTh -> CardOCRStatus.CardOCR_NoCard
            frame.sharpness < params.imageBlurTh -> CardOCRStatus.CardOCR_Blur
            frame.colour < params.idCardColorTh -> CardOCRStatus.CardOCR_Gray
            else -> CardOCRStatus.CardOCR_Pass.also { passed++ }
        }
        return 0
    }

    fun getParam(out: CardOCRParams) = out.copyFrom(params)

    fun setParam(value: CardOCRParams) = params.copyFrom(value)

    fun getDebugInfo(setting: CardOCRDebugInfoSetting, info: CardOCRDebugInfo) {
        if (setting.outputParams) info.params.copyFrom(params)
        if (setting.outputCardImage) copyCardImage(setting.cardImage)
    }

    companion object {
        /**
         * The models this service reads, in modelPath order.
         */
        private val MODELS = arrayOf("ocr00", "ocr01", "ocr01fb", "ocr03")

        /**
         * Fills info with the names and major versions of the models this service needs.
         */
        @JvmStatic
        fun jniGetVersion(info: CardOCRModelsInfo) {
            info.names = MODELS.copyOf()
            info.versions = Array(MODELS.size) { MODEL_MAJOR_VERSION }
        }
    }
}
