/*
 * Holds the settings for launching the OCR flow: confirmation, the result page and whether it is
 * editable, a watermark, a request code, the fraud intro, result checking, an optional result
 * launcher and the OCR steps. Options can be built directly or through the nested Builder. The
 * Builder keeps its own mutable copies of the same defaults, and the result is fixed once build()
 * is called.
 */
package com.solsato.lib.ocr.ui.extension

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepList

/**
 * requestCode is the only parameter without a default, so every construction must supply it.
 */
class OcrLaunchOptions(
    val needConfirm: Boolean = true,
    val displayResultPage: Boolean = true,
    val resultEditable: Boolean = true,
    val waterMark: Uri? = null,
    val requestCode: Int,
    val isFraudIntroEnable: Boolean = true,
    val checkResultEnable: Boolean = true,
    val launcher: ActivityResultLauncher<Intent>? = null,
    val ocrStepList: OCRStepList = OCRStepList(emptyList()),
) {


    /**
     * The Builder takes requestCode up front; each setter returns the same Builder so calls can be
     * chained before build().
     */
    class Builder(private val requestCode: Int) {
        private var needConfirm: Boolean = true
        private var displayResultPage: Boolean = true
        private var resultEditable: Boolean = true
        private var waterMark: Uri? = null
        private var isFraudIntroEnable: Boolean = true
        private var checkResultEnable: Boolean = true
        private var launcher: ActivityResultLauncher<Intent>? = null
        private var ocrStepList = OCRStepList(emptyList())


        fun needConfirm(needConfirm: Boolean) = apply { this.needConfirm = needConfirm }

        fun displayResultPage(displayResultPage: Boolean) =
            apply { this.displayResultPage = displayResultPage }

        fun resultEditable(resultEditable: Boolean) = apply { this.resultEditable = resultEditable }

        fun waterMark(waterMark: Uri?) = apply { this.waterMark = waterMark }

        fun isFraudIntroEnable(isFraudIntroEnable: Boolean) =
            apply { this.isFraudIntroEnable = isFraudIntroEnable }

        fun checkResultEnable(checkResultEnable: Boolean) =
            apply { this.checkResultEnable = checkResultEnable }

        /**
         * The parameter is non-null, so the builder can set a launcher but cannot reset it to
         * null.
         */
        fun launcher(launcher: ActivityResultLauncher<Intent>) = apply { this.launcher = launcher }

        /**
         * The list is wrapped in a new OCRStepList on every call, replacing any earlier list
         * rather than adding to it.
         */
        fun ocrStepList(ocrStepList: List<OCRStep>) =
            apply { this.ocrStepList = OCRStepList(ocrStepList) }

        /**
         * The arguments are positional, so their order must match the constructor's parameter
         * order; a swap between two Boolean fields would still compile.
         */
        fun build() = OcrLaunchOptions(
            needConfirm,
            displayResultPage,
            resultEditable,
            waterMark,
            requestCode,
            isFraudIntroEnable,
            checkResultEnable,
            launcher,
            ocrStepList
        )
    }
}
