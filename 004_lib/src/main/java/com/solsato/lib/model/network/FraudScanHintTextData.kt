/*
 * Mirrors the hint-text styling with non-null fields, so any defaults must be filled in before one
 * is built.
 */
package com.solsato.lib.model.network

/**
 * Only width and height may stay null here.
 */
internal data class FraudScanHintTextData(
    val backgroundColor: String,
    val backgroundOpacity: Float,
    val cornerRadius: Int,
    val width: String?,
    val height: String?,
    val textColor: String,
    val textWeight: String,
    val fontSize: Int,
    val leftText: String,
    val rightText: String,
    val upText: String,
    val downText: String,
)
