/*
 * Line settings with a color, an enable flag and nested gradient settings.
 */
package com.solsato.lib.ocr.data.api.response

data class OutlineLine(
    val color: String,
    val enable: Boolean,
    val gradient: OutlineGradient,
)
