/*
 * Holds styling values for a result button, with separate colours for its disabled background,
 * border and text.
 */
package com.solsato.lib.model.network

/**
 * Every field is non-null, and unlike the countdown model no key names are annotated.
 */
data class ResultButtonStyleData(
    val cornerRadius: Int,
    val backgroundColor: String,
    val disabledBackgroundColor: String,
    val backgroundOpacity: Float,
    val borderColor: String,
    val disabledBorderColor: String,
    val borderOpacity: Float,
    val borderWidth: Int,
    val textColor: String,
    val disabledTextColor: String,
    val textWeight: String,
    val fontSize: Int
)
