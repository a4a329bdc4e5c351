package com.solsato.lib.ocr.flow

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Pairs a step type with a classify flag, made parcelable through kotlinx.parcelize.
 */
@Parcelize
data class OCRStep(
    val type: OCRStepType,
    val classifyEnabled: Boolean,
): Parcelable
