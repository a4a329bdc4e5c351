/*
 * Result page snapshot; pageShowTime defaults to construction time.
 */
package com.solsato.lib.ocr.ui.page.result

data class UiState(
    val isTimeout: Boolean = false,
    val countDown: String = "",
    val isAnimating: Boolean = false,
    val isSubmitting: Boolean = false,
    val pageShowTime: Long = System.currentTimeMillis(),
)
