/*
 * Decodes a cover image that arrives as Base64 in the plugin result, runs OCR recognition on it
 * through the view model's flow, and posts the outcome to _finished. The recognition details are
 * merged over the plugin result's map. That merged map goes to ocrFlow.finish and then, inside a
 * copy of the result, to mergeResult to build the final AuthMeResult. Each failure posts its own
 * AuthMeResult, except a null recognition result, which sets the view model's exception instead.
 */
package com.solsato.lib.ocr.ui.page.ocr

import com.solsato.lib.collectlog.CollectLogManager
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.PluginResult

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

@OptIn(ExperimentalEncodingApi::class)
internal class RecognizeResultCoroutine(
    private val result: PluginResult?,
    private val ocrViewModel: OCRViewModel
){

    suspend operator fun invoke(scope: CoroutineScope) {

        val ocrFlow = ocrViewModel.ocrFlow
        try {
            val base64Str = (result?.mapResult?.get("coverBase64") as String?) ?: ""
            if (base64Str.isEmpty()) {
                Timber.e("nfc error: coverBase64 is null")
                CollectLogManager.sendLog("nfc error: coverBase64 is null", "ocrPassForJPResidentNFC")
                ocrViewModel._finished.postValue(
                    AuthMeResult.PluginFailed
                )
                return
            }

            // Drops every character outside the standard Base64 alphabet, such as line breaks or
            // spaces, so the decoder only sees valid symbols; "ab\ncd==" becomes "abcd==".
            val cleanedBase64: String = base64Str.replace("[^A-Za-z0-9+/=]".toRegex(), "")

            val recognizeResult = ocrFlow.recognize(Base64.decode(cleanedBase64))
            if(recognizeResult == null){
                Timber.e("nfc error: segmentationResult is null")
                ocrViewModel.exception.value = Exception("nfc error: segmentationResult is null")
                return
            }

            // With plus, keys in details replace the same keys from the plugin map; a null result
            // gives an empty map.
            val mapResult = result?.mapResult?.plus(recognizeResult.details) ?: mapOf<String, String>()
            val photoBitmap = result?.photoBitmapBase64
            ocrFlow.finish(
                mapResult = mapResult,
                photoBitmapBase64 = photoBitmap
            )

            // The copy carries the merged map, so mergeResult works on the recognition details as
            // well as the plugin fields.
            val copyResult =  result?.copy(mapResult = mapResult)

            if(copyResult != null) {
                val authMeResult = ocrViewModel.mergeResult(
                    details = recognizeResult.details,
                    result = copyResult,
                    photoBitmap = ocrViewModel.decodePhotoBitmap(copyResult.photoBitmapBase64)
                )
                ocrViewModel._finished.postValue(
                    authMeResult ?: AuthMeResult.ResultMergeFailed
                )
                return
            }else{
                ocrViewModel._finished.postValue(
                    AuthMeResult.GetResultFailed
                )
            }
        } catch (e: Throwable) {
            // Any throwable in the block, including a Base64 decode error, ends as OCR_Canceled.
            CollectLogManager.sendLog("ocrPassForJPResidentNFC error", "ocrPassForJPResidentNFC error: ${e.message}")
            Timber.d("ocrPassForJPResidentNFC error: ${e.message}")
            ocrViewModel._finished.postValue(
                AuthMeResult.OCR_Canceled
            )
        }
    }

}
