/*
 * Detection result: a required liveness verdict plus a nullable score.
 */
package com.solsato.lib.liveness.repository.models

data class DetectResponseModel(
    val score: Float?,
    val isLiveness: Boolean
)
