/*
 * Java-facing static entry points for starting OCR, each forwarding its arguments unchanged to the
 * matching startOcr extension on AuthmeUI. Overloads without a ScanType open the document
 * selector, and those with one open the guide or camera page. Overloads taking an
 * ActivityResultLauncher deliver the result to it; the rest deliver it to the calling activity's
 * onActivityResult under requestCode.
 */
package com.solsato.lib.ocr.ui.extension

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ui.AuthmeUI

class AuthmeOcrUI {
    companion object {
        @JvmStatic
        @Deprecated("Use OcrLaunchOptions instead", replaceWith = ReplaceWith("start(activity, options)"))
        fun start(
            context: Activity,
            needConfirm: Boolean = true,
            displayResultPage: Boolean = true,
            resultEditable: Boolean = true,
            waterMark: Uri? = null,
            requestCode: Int,
            isFraudIntroEnable: Boolean = true
        ) {
            // Opens the selector page through startActivityForResult, so requestCode is what
            // identifies the result in the caller's onActivityResult.
            AuthmeUI.startOcr(
                context,
                needConfirm,
                displayResultPage,
                resultEditable,
                waterMark,
                requestCode,
                isFraudIntroEnable
            )
        }

        @JvmStatic
        @Deprecated("Use OcrLaunchOptions instead", replaceWith = ReplaceWith("start(launcher, context, needConfirm, displayResultPage, resultEditable, waterMark, requestCode, isFraudIntroEnable)"))
        fun start(
            launcher: ActivityResultLauncher<Intent>,
            context: Activity,
            needConfirm: Boolean = true,
            displayResultPage: Boolean = true,
            resultEditable: Boolean = true,
            waterMark: Uri? = null,
            requestCode: Int,
            isFraudIntroEnable: Boolean = true
        ) {
            // The launcher receives the result, and requestCode reaches the opened page only as
            // the request_code extra.
            AuthmeUI.startOcr(
                launcher,
                context,
                needConfirm,
                displayResultPage,
                resultEditable,
                waterMark,
                requestCode,
                isFraudIntroEnable
            )
        }

        @JvmStatic
        @Deprecated("Use OcrLaunchOptions instead", replaceWith = ReplaceWith("start(activity, needConfirm, displayResultPage, resultEditable, scanType, waterMark, requestCode, isFraudIntroEnable)"))
        fun start(
            activity: Activity,
            needConfirm: Boolean,
            displayResultPage: Boolean,
            resultEditable: Boolean,
            scanType: ScanType,
            waterMark: Uri?,
            requestCode: Int,
            isFraudIntroEnable: Boolean = true
        ) {
            // This wrapper defaults isFraudIntroEnable to true, while the extension it calls
            // defaults it to whether an OCRFactory detector exists. Omitting it here therefore
            // opens the guide page for types other than Passport and JPN_IDCard even when no
            // detector is set.
            AuthmeUI.startOcr(
                activity,
                needConfirm,
                displayResultPage,
                resultEditable,
                scanType,
                waterMark,
                requestCode,
                isFraudIntroEnable
            )
        }

        @JvmStatic
        @Deprecated("Use OcrLaunchOptions instead", replaceWith = ReplaceWith("start(launcher, activity, needConfirm, displayResultPage, resultEditable, scanType, waterMark, requestCode, isFraudIntroEnable)"))
        fun start(
            launcher: ActivityResultLauncher<Intent>,
            activity: Activity,
            needConfirm: Boolean,
            displayResultPage: Boolean,
            resultEditable: Boolean,
            scanType: ScanType,
            waterMark: Uri?,
            requestCode: Int,
            isFraudIntroEnable: Boolean = true
        ) {
            // Same guide-or-camera choice as the overload above, but the intent goes to the
            // launcher instead of startActivityForResult.
            AuthmeUI.startOcr(
                launcher,
                activity,
                needConfirm,
                displayResultPage,
                resultEditable,
                scanType,
                waterMark,
                requestCode,
                isFraudIntroEnable
            )
        }
    }
}
