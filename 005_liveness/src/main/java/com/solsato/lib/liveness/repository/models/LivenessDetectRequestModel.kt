package com.solsato.lib.liveness.repository.models

import com.solsato.engine.FASServiceResult
import java.io.File

/**
 * score is a non-null Double here, unlike the nullable Float in DetectResponseModel.
 */
data class LivenessDetectRequestModel(
    val id: String,
    val frames: List<File>,
    val isLiveness: Boolean,
    val score: Double,
    val results: List<FASServiceResult>
)
