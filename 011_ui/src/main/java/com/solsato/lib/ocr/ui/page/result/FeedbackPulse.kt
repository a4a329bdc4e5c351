package com.solsato.lib.ocr.ui.page.result

import kotlinx.coroutines.delay

/**
 * Keeps isFlashing true for half a second, then clears it.
 */
suspend fun feedbackPulse(viewModel: TimeoutViewModel) {
    viewModel.isFlashing = true
    delay(500)
    viewModel.isFlashing = false
}
