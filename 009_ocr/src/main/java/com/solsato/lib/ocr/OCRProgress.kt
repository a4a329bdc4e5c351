/*
 * Holds a progress value, title and visibility flag, and hide is a shared hidden instance.
 */
package com.solsato.lib.ocr

class OCRProgress(val progress: Float = 0f, val title: String = "", val show: Boolean = true) {
    companion object {
        val hide: OCRProgress = OCRProgress(show = false)
    }
}
