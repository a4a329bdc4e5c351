/*
 * Describes one content entry of a scan outline; its color may be null.
 */
package com.solsato.lib.ocr.data.api.response

data class OutlineContent(
    val color: String?,
    val content: String,
    val opacity: Float,
    val type: String,
)
