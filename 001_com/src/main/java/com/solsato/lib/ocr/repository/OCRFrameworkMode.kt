package com.solsato.lib.ocr.repository

import com.solsato.lib.common.FrameworkMode

import kotlinx.parcelize.Parcelize

/**
 * The mode an OCR scan runs in: online against the server, or offline with bundled models.
 */
sealed interface OCRFrameworkMode : FrameworkMode {

    @Parcelize
    data object Online : OCRFrameworkMode, FrameworkMode.Online

    @Parcelize
    data object Offline : OCRFrameworkMode, FrameworkMode.Offline
}
