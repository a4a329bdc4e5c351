/*
 * Wraps one error: code and message are non-null; details and validationErrors may be null.
 */
package com.solsato.lib.liveness.repository.models

data class InitResponseErrorModel (
    val error: Error
) {
    data class Error (
        val code: String,
        val message: String,
        val details: String?,
        val data: Any,
        val validationErrors: Any?
    )
}
