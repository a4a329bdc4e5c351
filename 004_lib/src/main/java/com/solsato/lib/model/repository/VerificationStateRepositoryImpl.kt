/*
 * Reads verification state from a VerificationStateService created from AuthMe.api and normalises
 * it.
 */
package com.solsato.lib.model.repository

import com.solsato.lib.AuthMe
import com.solsato.lib.model.network.VerificationState
import com.solsato.lib.network.VerificationStateService

internal class VerificationStateRepositoryImpl : VerificationStateRepository {

    private val service: VerificationStateService = AuthMe.api.create(
        VerificationStateService::class.java
    )

    override suspend fun getVerificationState(): VerificationState {
        return service.getVerificationState().let {
            // A null response or null field becomes an empty string, so this method never returns
            // null, despite the nullable type in the interface.
            VerificationState(it?.state ?: "", it?.code ?: "", it?.customDetails ?: "")
        }
    }
}
