/*
 * Fetches the current verification state; the result type allows null.
 */
package com.solsato.lib.model.repository

import com.solsato.lib.model.network.VerificationState

interface VerificationStateRepository {
    suspend fun getVerificationState(): VerificationState?
}
