/*
 * Platform and SDK label that createMetadata attaches to each upload, filled from the defaults.
 */
package com.solsato.lib.collectlog

data class LogMetadata(
    val platform: String = "Android",
    val sdkVersion: String = "SDK 2.8.9"
)
