/*
 * Retries a suspending block with exponential backoff.
 */
package com.solsato.lib.common

import kotlinx.coroutines.delay

@Suppress("SameParameterValue")
suspend fun <T> retryIO(
    times: Int = Int.MAX_VALUE,
    initialDelay: Long = 100,
    maxDelay: Long = 1000,
    factor: Double = 2.0,
    error: (Exception) -> Unit,
    block: suspend () -> T
): T {
    var currentDelay = initialDelay
    // Makes times-1 guarded attempts and reports each failure to error, then makes one unguarded
    // final call; default delays run 100, 200, 400, 800, then cap at 1000.
    repeat(times - 1) {
        try {
            return block()
        } catch (e: Exception) {
            error(e)
        }
        delay(currentDelay)
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    return block()
}
