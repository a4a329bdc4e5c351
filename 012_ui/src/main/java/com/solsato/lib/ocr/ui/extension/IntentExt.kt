package com.solsato.lib.ocr.ui.extension

import android.content.Intent
import com.solsato.lib.ocr.template.OCRResult

/**
 * Get result data of OCR
 */
fun Intent.castResult(): OCRResult? {
    // Null when the intent has no OCRResult under "VALUE_RESULT_DATA".
    return getParcelableExtra("VALUE_RESULT_DATA")
}
