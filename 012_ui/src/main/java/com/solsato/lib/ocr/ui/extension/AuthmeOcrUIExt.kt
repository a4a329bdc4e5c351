/*
 * Builds intents that open one of three OCR screens (document selector, fraud guide or camera) and
 * sends them either to an ActivityResultLauncher or through startActivityForResult. The
 * OcrLaunchOptions overload picks the screen from the step types, the OCRFactory detector and a
 * global UI option. The deprecated overloads either always open the selector or choose guide or
 * camera by ScanType. Every overload writes its settings under the same string keys, so these must
 * stay in step with what the target activities read. The ScanType paths turn a scan type into an
 * OCRStepList with the selector's own step builder.
 */
@file:JvmName("AuthmeOcrUIExt")

package com.solsato.lib.ocr.ui.extension

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.flow.OCRStepList
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.OCRFactory
import com.solsato.lib.ocr.ui.page.ocr.OCRActivity
import com.solsato.lib.ocr.ui.page.other.DocumentSelectionViewModel
import com.solsato.lib.ocr.ui.page.other.OCRGuideActivity
import com.solsato.lib.ocr.ui.page.other.OCRSelectorActivity
import com.solsato.lib.ui.AuthMeFeature
import com.solsato.lib.ui.AuthmeUI

/**
 * 启动 OCR 流程的统一入口方法，步骤列表为空时启动选择证件页面
 *
 * @param activity 上下文 Activity
 * @param options  OCR 启动配置参数
 */
fun AuthmeUI.startOcr(activity: Activity, options: OcrLaunchOptions) {
    // Only the step types matter for the checks below, and an empty list means no document has
    // been chosen yet.
    val stepList = options.ocrStepList.steps.map { it.type }
    // NFC counts only when a detector exists and one of four step types is present. For example,
    // [Passport_Front] gives true with a detector set and false when OCRFactory.detector is null.
    val needNFC = OCRFactory.detector != null && (
        stepList.contains(OCRStepType.Passport_Front) ||
        stepList.contains(OCRStepType.JPN_MyNumberCard_NFC) ||
        stepList.contains(OCRStepType.JPN_DriverLicense_NFC) ||
        stepList.contains(OCRStepType.JPN_ResidentCard_NFC)
    )

    // Branch order matters, since an empty list opens the selector even when the fraud intro is
    // enabled. Otherwise the guide page needs the intro requested, no NFC step, a detector and the
    // global UI option. For example, steps [JPN_DriverLicense_NFC] with a detector make needNFC
    // true, so the camera page opens directly.
    val intentClass = when {
        stepList.isEmpty() -> {
            OCRSelectorActivity::class.java
        }
        options.isFraudIntroEnable && !needNFC && OCRFactory.detector != null -> {
            // With the global intro page switched off, this case falls back to the camera page
            // just like the else branch.
            if (AuthMe.uiOption.isFraudScanIntroPageEnabled) OCRGuideActivity::class.java
            else OCRActivity::class.java
        }
        else -> {
            OCRActivity::class.java
        }
    }

    // request_code copies options.requestCode into the intent, since a launcher launch carries no
    // request code of its own.
    val intent = Intent(activity, intentClass).apply {
        putExtra("VALUE_NEED_CONFIRM", options.needConfirm)
        putExtra("VALUE_DISPLAY_RESULT_PAGE", options.displayResultPage)
        putExtra("VALUE_RESULT_EDITABLE", options.resultEditable)
        putExtra("VALUE_CHECK_RESULT_ENABLE", options.checkResultEnable)
        // The whole OCRStepList is passed rather than the flattened types, so the target page gets
        // each step itself.
        putExtra("VALUE_STEP_LIST", options.ocrStepList)
        putExtra("VALUE_WATER_MARK", options.waterMark)
        putExtra("EXTRA_FRAUD_INTRO_ENABLE", options.isFraudIntroEnable)
        putExtra("request_code", options.requestCode)
    }

    // launch returns Unit, so the elvis falls through only when launcher is null, and a given
    // launcher always takes precedence over startActivityForResult.
    options.launcher?.launch(intent)
        ?: activity.startActivityForResult(intent, options.requestCode)
}

// ---------- 启动 -------------------

/**
 * Start OCR scanning, launching default ID selector
 */
@Deprecated("Use OcrLaunchOptions instead", ReplaceWith("startOcr(activity, options)"))
fun AuthmeUI.startOcr(
    context: Activity,
    needConfirm: Boolean = true,
    displayResultPage: Boolean = true,
    resultEditable: Boolean = true,
    waterMark: Uri? = null,
    requestCode: Int,
    isFraudIntroEnable: Boolean = true
) {
    // Always opens the selector with no step list and no check-result flag, so the selector page
    // starts without any steps.
    val intent = Intent(context, OCRSelectorActivity::class.java).apply {
        putExtra("VALUE_NEED_CONFIRM", needConfirm)
        putExtra("VALUE_DISPLAY_RESULT_PAGE", displayResultPage)
        putExtra("VALUE_RESULT_EDITABLE", resultEditable)
        putExtra("VALUE_WATER_MARK", waterMark)
        putExtra("EXTRA_FRAUD_INTRO_ENABLE", isFraudIntroEnable)
        putExtra("request_code", requestCode)
    }
    // The result returns to context's onActivityResult under requestCode.
    context.startActivityForResult(intent, requestCode)
}

/**
 * Same as [startOcr] above, but uses [ActivityResultLauncher] to call
 */
@Deprecated("Use OcrLaunchOptions instead", ReplaceWith("startOcr(launcher, context, needConfirm, displayResultPage, resultEditable, waterMark, requestCode, isFraudIntroEnable)"))
fun AuthmeUI.startOcr(
    launcher: ActivityResultLauncher<Intent>,
    context: Activity,
    needConfirm: Boolean = true,
    displayResultPage: Boolean = true,
    resultEditable: Boolean = true,
    waterMark: Uri? = null,
    requestCode: Int,
    isFraudIntroEnable: Boolean = true
) {
    val intent = Intent(context, OCRSelectorActivity::class.java).apply {
        putExtra("VALUE_NEED_CONFIRM", needConfirm)
        putExtra("VALUE_DISPLAY_RESULT_PAGE", displayResultPage)
        putExtra("VALUE_RESULT_EDITABLE", resultEditable)
        putExtra("VALUE_WATER_MARK", waterMark)
        putExtra("EXTRA_FRAUD_INTRO_ENABLE", isFraudIntroEnable)
        putExtra("request_code", requestCode)
    }
    // Unlike the overload above, nothing is started on context, and the launcher's callback
    // receives the result.
    launcher.launch(intent)
}

/**
 * Start OCR scanning, launching given document scan type
 *
 * Optional properties:
 * @param needConfirm Whether user needs to confirm in camera page
 * @param displayResultPage Whether Authme UI should display result after scan completes
 * @param resultEditable If result page is displayed, then user should be allowed to edit result or not
 * @param waterMark Watermark displayed in the preview page of camera, nullable
 * @param isFraudIntroEnable Show fraud introduction page or not
 */
@Deprecated("Use OcrLaunchOptions instead", ReplaceWith("startOcr(activity, needConfirm, displayResultPage, resultEditable, scanType, waterMark, requestCode, isFraudIntroEnable)"))
fun AuthmeUI.startOcr(
    activity: Activity,
    needConfirm: Boolean,
    displayResultPage: Boolean,
    resultEditable: Boolean,
    scanType: ScanType,
    waterMark: Uri?,
    requestCode: Int,
    isFraudIntroEnable: Boolean = OCRFactory.detector != null
) {
    // Passport and JPN_IDCard always skip the guide page. The default for isFraudIntroEnable is
    // read when the call is made, so it follows whether a detector is set at that moment. Unlike
    // the options overload, this path does not consult AuthMe.uiOption.
    if (isFraudIntroEnable && scanType != ScanType.Passport && scanType != ScanType.JPN_IDCard) {
        // The guide page takes the same VALUE_* keys as OCRActivity.
        activity.startActivityForResult(
            Intent(activity, OCRGuideActivity::class.java)
                .putExtra("VALUE_NEED_CONFIRM", needConfirm)
                .putExtra("VALUE_DISPLAY_RESULT_PAGE", displayResultPage)
                .putExtra("VALUE_RESULT_EDITABLE", resultEditable)
                .putExtra("VALUE_WATER_MARK", waterMark)
                .putExtra("VALUE_STEP_LIST", scanType.stepList())
                .putExtra("request_code", requestCode),
            requestCode
        )
    } else {
        // Neither branch writes EXTRA_FRAUD_INTRO_ENABLE, so the intro choice shows only in which
        // activity is opened.
        activity.startActivityForResult(
            Intent(activity, OCRActivity::class.java)
                .putExtra("VALUE_WATER_MARK", waterMark)
                .putExtra("VALUE_NEED_CONFIRM", needConfirm)
                .putExtra("VALUE_DISPLAY_RESULT_PAGE", displayResultPage)
                .putExtra("VALUE_RESULT_EDITABLE", resultEditable)
                .putExtra("VALUE_STEP_LIST", scanType.stepList())
                .putExtra("request_code", requestCode),
            requestCode
        )
    }
}

/**
 * Same as [startOcr] above, but uses [ActivityResultLauncher] to call
 */
@Deprecated("Use OcrLaunchOptions instead", ReplaceWith("startOcr(launcher, activity, needConfirm, displayResultPage, resultEditable, scanType, waterMark, requestCode, isFraudIntroEnable)"))
fun AuthmeUI.startOcr(
    launcher: ActivityResultLauncher<Intent>,
    activity: Activity,
    needConfirm: Boolean,
    displayResultPage: Boolean,
    resultEditable: Boolean,
    scanType: ScanType,
    waterMark: Uri?,
    requestCode: Int,
    isFraudIntroEnable: Boolean = OCRFactory.detector != null
) {
    // Same routing as the overload above; only the delivery through the launcher differs.
    if (isFraudIntroEnable && scanType != ScanType.Passport && scanType != ScanType.JPN_IDCard) {
        val intent = Intent(activity, OCRGuideActivity::class.java)
            .putExtra("VALUE_NEED_CONFIRM", needConfirm)
            .putExtra("VALUE_DISPLAY_RESULT_PAGE", displayResultPage)
            .putExtra("VALUE_RESULT_EDITABLE", resultEditable)
            .putExtra("VALUE_WATER_MARK", waterMark)
            .putExtra("VALUE_STEP_LIST", scanType.stepList())
            .putExtra("request_code", requestCode)
        launcher.launch(intent)
    } else {
        val intent = Intent(activity, OCRActivity::class.java)
            .putExtra("VALUE_WATER_MARK", waterMark)
            .putExtra("VALUE_NEED_CONFIRM", needConfirm)
            .putExtra("VALUE_DISPLAY_RESULT_PAGE", displayResultPage)
            .putExtra("VALUE_RESULT_EDITABLE", resultEditable)
            .putExtra("VALUE_STEP_LIST", scanType.stepList())
            .putExtra("request_code", requestCode)
        launcher.launch(intent)
    }
}

/**
 * The steps the selector builds for this type's own document feature (IDCard, DriverLicense, …).
 */
internal fun ScanType.stepList() =
    OCRStepList(DocumentSelectionViewModel().buildSteps(this, AuthMeFeature.valueOf(documentType)))
