package com.solsato.lib.ocr.ui.page.result

/**
 * pageShowTime defaults to the wall-clock time when this state is created.
 */
data class OCRResultUiState(
    val isTimeout: Boolean = false,
    val countDown:String = "",
    val isAnimating: Boolean = false,
    val isSubmitting:Boolean = false,
    val pageShowTime:Long = System.currentTimeMillis()
)
