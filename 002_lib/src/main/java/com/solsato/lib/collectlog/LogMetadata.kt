package com.solsato.lib.collectlog

/**
 * Defaults are literals; sdkVersion holds "SDK 2.8.3", prefix included, not a bare number.
 */
data class LogMetadata(
    val platform: String = "Android",
    val sdkVersion: String = "SDK 2.8.3"
)
