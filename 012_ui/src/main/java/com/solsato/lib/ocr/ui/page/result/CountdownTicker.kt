/*
 * Counts down to the view model's endTime once per second, writing the formatted remaining time
 * into its mutableUiState; after the deadline it sets isTimeout with "00:00" and returns.
 */
package com.solsato.lib.ocr.ui.page.result

import kotlinx.coroutines.delay

class CountdownTicker(
    private val viewModel: ResultViewModel
) {
    suspend fun tick() {
        while (true) {
            val remaining = viewModel.endTime - System.currentTimeMillis()
            if (remaining <= 0) {
                // 61,500 ms remaining shows as "01:01".
                viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(
                    isTimeout = true,
                    countDown = ResultViewModel.formatCountdown(0),
                )
                break
            } else {
                viewModel.mutableUiState.value = viewModel.mutableUiState.value.copy(
                    countDown = ResultViewModel.formatCountdown(remaining)
                )
            }
            delay(1000L)
        }
    }
}
