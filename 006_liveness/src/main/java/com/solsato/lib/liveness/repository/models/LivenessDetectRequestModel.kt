/*
 * Bundles a session id, captured frame files, a liveness verdict and score, and FASServiceResult
 * entries.
 */
package com.solsato.lib.liveness.repository.models

import com.solsato.enginelib.engine.FASServiceResult
import java.io.File

data class LivenessDetectRequestModel(
    val id: String,
    val frames: List<File>,
    val isLiveness: Boolean,
    val score: Double,
    val results: List<FASServiceResult>
)
