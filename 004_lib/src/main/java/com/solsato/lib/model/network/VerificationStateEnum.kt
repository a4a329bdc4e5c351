/*
 * Maps verification state strings onto enum constants, each of which stores its matching string.
 */
package com.solsato.lib.model.network

enum class VerificationStateEnum(val value: String) {
    APPROVED("Approved"),
    INCOMPLETE("Incomplete"),
    REJECTED("Rejected"),
    ERROR("Error"),
    EXTERNAL_ERROR("ExternalError");

    companion object {
        /**
         * Matching is exact and case-sensitive; any other string, including an empty one, throws
         * IllegalArgumentException.
         */
        fun fromState(state: String): VerificationStateEnum {
            return when (state) {
                "Approved" -> APPROVED
                "Incomplete" -> INCOMPLETE
                "Rejected" -> REJECTED
                "Error" -> ERROR
                "ExternalError" -> EXTERNAL_ERROR
                else -> throw IllegalArgumentException("Unknown state: $state")
            }
        }
    }
}
