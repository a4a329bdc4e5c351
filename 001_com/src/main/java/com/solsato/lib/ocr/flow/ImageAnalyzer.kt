/*
 * Exposes a shared flow of bitmaps plus start and stop controls.
 */
package com.solsato.lib.ocr.flow

import android.graphics.Bitmap
import kotlinx.coroutines.flow.SharedFlow

interface ImageAnalyzer {

    val bitmapFlow: SharedFlow<Bitmap>

    fun start()

    fun stop()
}
