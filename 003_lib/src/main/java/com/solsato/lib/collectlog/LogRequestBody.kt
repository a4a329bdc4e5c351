package com.solsato.lib.collectlog

/**
 * One collected log entry: message, stack trace and sender metadata.
 */
data class LogRequestBody(
    val message: String,
    val stackTrace: String,
    val metadata: LogMetadata
)
