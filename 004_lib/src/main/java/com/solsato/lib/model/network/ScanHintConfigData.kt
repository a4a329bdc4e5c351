/*
 * Holds scan hint settings with every field required and non-null.
 */
package com.solsato.lib.model.network

data class ScanHintConfigData(
    val isEnabled: Boolean,
    val style: String,
    val color: String,
    val opacity: Float,
    val textWeight: String,
    val fontSize: Float,
)
