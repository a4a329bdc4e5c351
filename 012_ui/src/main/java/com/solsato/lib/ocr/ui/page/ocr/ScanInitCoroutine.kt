/*
 * Gives the OCR flow its steps and starts a scan with a request built from the flow's card types,
 * the user's full name and the client settings. It then launches a timeout watcher in
 * viewModelScope, so this call returns without waiting for the watcher.
 */
package com.solsato.lib.ocr.ui.page.ocr

import androidx.lifecycle.viewModelScope

import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.flow.OCRStep

import kotlinx.coroutines.launch

internal class ScanInitCoroutine(
    private val viewModel: OCRViewModel,
    private val steps: List<OCRStep>,
    private val withFullName: Boolean
) {

    suspend operator fun invoke() {
        try {
            val ocrFlow = viewModel.ocrFlow
            ocrFlow.setSteps(steps)
            val scanInitBody = InitScanBody(
                cardTypes = ocrFlow.cardTypes,
                needWatermarkImage = withFullName,
                fullName = viewModel.userInfo.fullName,
                clientInfo = AuthMe.clientInfo,
                customParameters = AuthMe.customParameters
            )

            ocrFlow.initScan(scanInitBody)

            //异常检测超时
            viewModel.viewModelScope.launch {
                TimeoutCoroutine(viewModel)()
            }

            viewModel.resetState()
        }catch (e: AuthMeResult.DownloadModelException){
            viewModel.downloadError.value = e
            return
        }catch (e: Exception) {
            viewModel.exception.value = e
            return
        }
    }

}
