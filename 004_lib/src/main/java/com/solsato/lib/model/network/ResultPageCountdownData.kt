/*
 * Non-null, mutable counterpart of ResultPageCountdown with the same seven fields.
 */
package com.solsato.lib.model.network

data class ResultPageCountdownData(
    var textColor: String,
    var textWeight: String,
    var fontSize: Int,
    var timeTextColor: String,
    var timeTextWeight: String,
    var timeFontSize: Int,
    var isEnabled: Boolean
)
