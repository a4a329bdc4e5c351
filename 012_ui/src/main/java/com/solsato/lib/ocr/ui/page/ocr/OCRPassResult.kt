package com.solsato.lib.ocr.ui.page.ocr

import android.graphics.Bitmap

import com.solsato.lib.ocr.template.OCRResult

/**
 * OCR 辨識通過結果。
 *
 * **結構**：
 * - [ocrResult]：OCR 解析結果
 * - [cropImage]：裁切出的影像
 *
 * @property ocrResult OCR 解析結果物件
 * @property cropImage 裁切後的影像 Bitmap，可能為 null
 */
data class OCRPassResult internal constructor(
    val ocrResult: OCRResult,
    val cropImage: Bitmap?
)
