package com.solsato.lib.ocr.repository

import com.solsato.lib.AuthMe
import com.solsato.lib.common.FrameworkMode

import kotlinx.parcelize.Parcelize

/**
 * The mode an OCR scan runs in: online against the server, or offline with bundled models. Each
 * creates the repository its scan talks to.
 */
sealed interface OCRFrameworkMode : FrameworkMode {

    fun createRepository(): IOCRRepository

    @Parcelize
    data object Online : OCRFrameworkMode, FrameworkMode.Online {
        override fun createRepository(): IOCRRepository = OCRRepository(AuthMe.api)
    }

    @Parcelize
    data object Offline : OCRFrameworkMode, FrameworkMode.Offline {
        override fun createRepository(): IOCRRepository = OfflineOCRRepository()
    }
}
