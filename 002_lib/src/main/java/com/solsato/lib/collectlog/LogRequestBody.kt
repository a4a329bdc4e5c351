package com.solsato.lib.collectlog

/**
 * metadata has no default, so every log entry must be given one.
 */
data class LogRequestBody(
    val message: String,
    val stackTrace: String,
    val metadata: LogMetadata
)
