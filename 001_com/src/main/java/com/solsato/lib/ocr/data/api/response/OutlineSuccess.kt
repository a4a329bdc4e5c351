/*
 * Success settings: a color, an enable flag and an opacity value.
 */
package com.solsato.lib.ocr.data.api.response

data class OutlineSuccess(
    val color: String,
    val enable: Boolean,
    val opacity: Float,
)
