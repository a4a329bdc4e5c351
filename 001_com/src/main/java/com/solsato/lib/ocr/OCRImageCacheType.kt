/*
 * Image kinds that key the OCR image cache; their count scales its capacity.
 */
package com.solsato.lib.ocr

internal enum class OCRImageCacheType {
    FRONT,
    BACK,
    FRONT_CROP,
    BACK_CROP,
    THICKNESS;
}
