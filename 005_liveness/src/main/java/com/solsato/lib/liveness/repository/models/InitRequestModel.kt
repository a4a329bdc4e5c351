/*
 * Carries one immutable Boolean flag, immediately, which is false unless set.
 */
package com.solsato.lib.liveness.repository.models

data class InitRequestModel(val immediately: Boolean = false)
