/*
 * Non-null form of ScanFrameConfig's fields; every setting must be given when constructing.
 */
package com.solsato.lib.model.network

data class ScanFrameConfigData(
    val isEnabled: Boolean,
    val style: String,
    val width: Int,
    val opacity: Float,
    val undetectedColor: String,
    val detectedColor: String,
    val detectedWidth: Int
)
