/*
 * Groups a verification state string with its code and custom details.
 */
package com.solsato.lib.model.network

data class VerificationState(
    val state: String,
    val code: String,
    val customDetails: String
)
