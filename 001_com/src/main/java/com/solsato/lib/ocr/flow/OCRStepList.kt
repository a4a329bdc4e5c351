package com.solsato.lib.ocr.flow

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable wrapper for an OCRStep list, the type that setSteps consumes.
 */
@Parcelize
data class OCRStepList(
    val steps: List<OCRStep>
): Parcelable
