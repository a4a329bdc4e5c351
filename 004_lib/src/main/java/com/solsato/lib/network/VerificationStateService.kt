/*
 * Declares a Retrofit GET endpoint that takes no parameters and returns the current verification
 * state.
 */
package com.solsato.lib.network

import com.solsato.lib.model.network.VerificationStateResponse
import retrofit2.http.GET

interface VerificationStateService {

    @GET("/api/identity-verification/v1/verification/state")
    suspend fun getVerificationState(): VerificationStateResponse

}
