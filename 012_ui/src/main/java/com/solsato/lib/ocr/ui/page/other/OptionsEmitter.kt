/*
 * Clears the view model's progress, then emits the held option list to optionsRaw; emitOptions
 * suspends, so it needs a coroutine.
 */
package com.solsato.lib.ocr.ui.page.other

import com.solsato.lib.ocr.ui.data.model.OCROption

/**
 * 封裝清除進度狀態並發射 OCR 選項的邏輯。
 */
internal class OptionsEmitter(
    private val viewModel: DocumentSelectionViewModel,
    private val options: List<OCROption>
) {
    suspend fun emitOptions() {
        viewModel.progress.value = null
        viewModel.optionsRaw.emit(options)
    }
}
