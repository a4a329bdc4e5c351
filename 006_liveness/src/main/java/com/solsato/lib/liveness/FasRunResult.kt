/*
 * Pairs one engine result with the frame's encoded image bytes, or null.
 */
package com.solsato.lib.liveness

import com.solsato.enginelib.engine.FASResult

data class FasRunResult(
    val result: FASResult,
    val passedImageData: ByteArray?,
)
