/*
 * Pairs an engine service result with optional full and cropped bitmaps, both defaulting null.
 */
package com.solsato.lib.ocr.template

import android.graphics.Bitmap
import com.solsato.lib.ocr.flow.EngineServiceResult

data class EngineRunResult(
    val engineResult: EngineServiceResult,
    val image: Bitmap? = null,
    val cropImg: Bitmap? = null
)
