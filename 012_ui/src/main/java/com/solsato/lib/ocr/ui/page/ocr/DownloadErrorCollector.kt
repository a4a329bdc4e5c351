/*
 * Collects thrown errors and reacts only to the model-download failure: it shows a three-second
 * server-error snack bar whose callback reports that failure back through the activity's
 * returnError.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.ui.R
import kotlinx.coroutines.flow.FlowCollector

class DownloadErrorCollector(private val activity: OCRActivity): FlowCollector<Throwable> {
    private fun showDownloadErrorSnackBar(e: Throwable) {
        // Any other Throwable falls into the empty else branch and is dropped silently.
        when (e) {
            is AuthMeResult.DownloadModelException -> {
                activity.showCustomSnackBar(
                    R.drawable.ic_outline_info_24,
                    R.string.sdk_general_error_alert_serverError,
                    3000L
                ) {
                    returnDownloadError(activity)
                }
            }
            else -> {

            }
        }
    }

    override suspend fun emit(value: Throwable) = showDownloadErrorSnackBar(value)

    companion object {
        fun returnDownloadError(activity: OCRActivity) {
            activity.returnError(AuthMeResult.DownloadModelException)
        }
    }
}
