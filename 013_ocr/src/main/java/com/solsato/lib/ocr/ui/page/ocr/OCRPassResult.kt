package com.solsato.lib.ocr.ui.page.ocr

import android.graphics.Bitmap
import com.solsato.lib.ocr.template.OCRResult

/**
 * cropImage may be null; a pass result can carry no cropped image.
 */
data class OCRPassResult(val ocrResult: OCRResult, val cropImage: Bitmap?)
