/*
 * Text styling with required color, weight and size; direction and text stay optional.
 */
package com.solsato.lib.model.network

data class TextStyleData(
    val textColor: String,
    val textWeight: String,
    val fontSize: Int,
    val direction: String? = null,
    val text: String? = null
)
