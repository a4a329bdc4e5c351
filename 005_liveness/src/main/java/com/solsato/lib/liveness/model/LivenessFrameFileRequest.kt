package com.solsato.lib.liveness.model

import java.io.File

/**
 * Holds a file reference only; the file isn't read or checked here.
 */
data class LivenessFrameFileRequest(
    val id: String,
    val data: File,
    val index: Int
)
