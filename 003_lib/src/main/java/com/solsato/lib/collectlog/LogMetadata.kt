package com.solsato.lib.collectlog

/**
 * Defaults label every log entry with platform and SDK version.
 */
data class LogMetadata(
    val platform: String = "Android",
    val sdkVersion: String = "SDK 2.8.5"
)
