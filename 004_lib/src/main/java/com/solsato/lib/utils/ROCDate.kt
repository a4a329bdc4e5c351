/*
 * Holds a parsed ROC date as plain year, month and day numbers.
 */
package com.solsato.lib.utils

data class ROCDate(
    val rocYear: Int,
    val month: Int,
    val day: Int
)
