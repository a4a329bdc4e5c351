/*
 * Oval face ROI shape: width fraction, height-to-width ratio, offset in dp.
 */
package com.solsato.lib.liveness

data class RoiParam(
    val ratio: Float = 1.30f,
    val widthRatio: Float = 0.70f,
    val offsetDp: Pair<Float, Float> = 0f to 0f
)
