/*
 * Non-null form of ScanFrame's fields; all three must be supplied.
 */
package com.solsato.lib.model.network

data class ScanFrameData(
    val color: String,
    val opacity: Float,
    val borderWidth: Int
)
