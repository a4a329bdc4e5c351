/*
 * Renders the activity's OCRResultScreen and turns its three outcomes into how the activity
 * finishes. Done returns the result with RESULT_OK. Exit reports OCRTimeout and cancel reports
 * OCRFailed through finishWithFailure. allowRetry is passed as requireReview and allowSubmit as
 * enableRecognition, so the screen sees them under those names.
 */
package com.solsato.lib.ocr.ui.page.result

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.Composable
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType

class ResultScreenContent(
    private val activity: OCRResultComposeActivity,
    private val ocrResult: OCRResult,
    private val allowRetry: Boolean,
    private val allowSubmit: Boolean,
    private val pluginResult: PluginResult?,
    private val scanType: ScanType,
    private val fields: List<Field>,
){

    @Composable
    fun Content() {
        activity.OCRResultScreen(
            viewModel = activity.viewModel,
            ocrResult = ocrResult,
            requireReview = allowRetry,
            enableRecognition = allowSubmit,
            pluginResult = pluginResult,
            scanType = scanType,
            onDone = { result -> returnResult(activity, result) },
            onExit = { reportTimeout(activity) },
            onCancel = { reportCancel(activity) },
            fields = fields,
        )
    }

    companion object {
        private fun returnResult(
            activity: OCRResultComposeActivity,
            value: OCRResult,
        ) {
            val intent = Intent().apply {
                putExtra("VALUE_RESULT_DATA", value)
                // Echoes back the request code the activity was started with, or 0 if its intent
                // carried none.
                putExtra("request_code", activity.intent.getIntExtra("request_code", 0))
            }
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }

        private fun reportTimeout(activity: OCRResultComposeActivity) {
            activity.finishWithFailure(AuthMeResult.OCRTimeout)
        }

        private fun reportCancel(activity: OCRResultComposeActivity) {
            activity.finishWithFailure(AuthMeResult.OCRFailed)
        }
    }

}
