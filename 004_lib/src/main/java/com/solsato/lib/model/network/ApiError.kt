/*
 * Pairs a numeric error code with its message text.
 */
package com.solsato.lib.model.network

data class ApiError(
    val code: Int,
    val message: String
)
