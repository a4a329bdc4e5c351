/*
 * Carries a failed verification; its message is the API error's message, else the raw response
 * text.
 */
package com.solsato.lib.model.network

class VerificationStateException(
    val apiError: ApiError?,
    val responseError: String?
) : Exception(apiError?.message ?: responseError)
