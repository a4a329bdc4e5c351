/*
 * Handles recognition-error signals: every value hides the loading view, and a true value opens an
 * upload-failed dialog. Retrying clears the view model's error flag and reruns either card OCR or
 * the default result processing on the IO dispatcher; dismissing returns an OCR-canceled error
 * through the activity.
 */
package com.solsato.lib.ocr.ui.page.ocr

import android.view.View
import androidx.lifecycle.viewModelScope
import com.solsato.lib.common.AuthMeResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import timber.log.Timber

class RecognizeErrorCollector(private val activity: OCRActivity) : FlowCollector<Boolean> {
    fun onRecognizeError(isError: Boolean) {
        Timber.e("recognize error: $isError")
        activity.loadingView.visibility = View.GONE
        if (isError) {
            val dialog = UploadFailedDialog(
                onRetry = { retryRecognize(activity) },
                onDismiss = { cancelRecognize(activity) }
            )
            dialog.show(
                activity.supportFragmentManager,
                "UploadFailedDialog"
            )
        }
    }

    override suspend fun emit(value: Boolean) {
        onRecognizeError(value)
    }

    companion object {
        fun retryRecognize(activity: OCRActivity) {
            // Clearing the flag first means a later failure writes true over false rather than
            // over true.
            activity.viewModel._isRecognizeError.value = false
            activity.viewModel.apply {
                // isCardRecognize is compared with true, so null or false both take the
                // default-result branch.
                if (isCardRecognize == true) {
                    viewModelScope.launch(Dispatchers.IO) { processCardOcr() }
                } else {
                    viewModelScope.launch(Dispatchers.IO) { processDefaultResult() }
                }
            }
        }

        fun cancelRecognize(activity: OCRActivity) {
            activity.returnError(AuthMeResult.OCR_Canceled_btn)
        }
    }
}
