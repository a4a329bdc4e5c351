package com.solsato.lib.ocr.ui.page.result

import kotlinx.coroutines.delay

/**
 * Recomputes the remaining time from countDownEndTime on each tick, so late ticks do not drift; on
 * expiry it shows 00:00, sets isTimeout and stops.
 */
suspend fun countDownLoop(viewModel: OcrResultViewModel) {
    while (true) {
        val currentTime = System.currentTimeMillis()
        val remainingTime = viewModel.countDownEndTime - currentTime

        if (remainingTime <= 0) {
            viewModel._uiState.value = viewModel._uiState.value.copy(
                countDown = OcrResultViewModel.formatMinutesSeconds(viewModel, 0L),
                isTimeout = true
            )
            break
        }

        viewModel._uiState.value = viewModel._uiState.value.copy(
            countDown = OcrResultViewModel.formatMinutesSeconds(viewModel, remainingTime)
        )

        delay(1000)
    }
}
