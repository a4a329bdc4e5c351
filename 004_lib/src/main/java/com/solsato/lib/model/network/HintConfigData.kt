/*
 * Non-null counterpart of HintConfig's styling fields, without the direction field.
 */
package com.solsato.lib.model.network

data class HintConfigData(
    val cornerRadius: Int,
    val backgroundColor: String,
    val opacity: Float,
    val textColor: String,
    val textWeight: String,
    val fontSize: Int
)
