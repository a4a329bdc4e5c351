/*
 * Request body of a log upload, combining the message, the stack trace and the metadata.
 */
package com.solsato.lib.collectlog

data class LogRequestBody(
    val message: String,
    val stackTrace: String,
    val metadata: LogMetadata
)
