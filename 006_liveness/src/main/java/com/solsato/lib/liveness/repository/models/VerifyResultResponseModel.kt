/*
 * Carries a verification status string and a result holding a pass flag.
 */
package com.solsato.lib.liveness.repository.models

data class VerifyResultResponseModel(
    val status: String,
    val result: Result
) {
    data class Result(
        val pass: Boolean
    )

    enum class Status {
        Processing,
        Done
    }
}
