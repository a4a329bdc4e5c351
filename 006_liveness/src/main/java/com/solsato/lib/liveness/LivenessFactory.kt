/*
 * Builds a liveness repository from a Retrofit instance and client info, using AuthMe's shared
 * ones by default.
 */
package com.solsato.lib.liveness

import com.solsato.common.data.model.ClientInfo
import com.solsato.lib.AuthMe
import com.solsato.lib.liveness.repository.LivenessApiService
import com.solsato.lib.liveness.repository.LivenessRepository
import retrofit2.Retrofit

internal object LivenessFactory {
    fun getLivenessRepo(
        retrofit: Retrofit = AuthMe.api,
        clientInfo: ClientInfo = AuthMe.clientInfo,
    ): LivenessRepository {
        // Each call creates a new API service and a new repository.
        val livenessApiService = retrofit.create(LivenessApiService::class.java)
        return LivenessRepository(livenessApiService, clientInfo)
    }
}
