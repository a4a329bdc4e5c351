/*
 * Carries scan line settings where enablement and color are both required.
 */
package com.solsato.lib.model.network

data class ScanLineConfigData(
    val isEnabled: Boolean,
    val color: String
)
