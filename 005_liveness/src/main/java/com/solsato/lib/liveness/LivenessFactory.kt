/*
 * Builds a LivenessRepository on top of a Retrofit-created API service. A single flag picks
 * between the detect API, used for verification, and the plain liveness API.
 */
package com.solsato.lib.liveness

import com.solsato.lib.AuthMe
import com.solsato.lib.liveness.repository.LivenessApiService
import com.solsato.lib.liveness.repository.LivenessCommonApiService
import com.solsato.lib.liveness.repository.LivenessDetectApiService
import com.solsato.lib.liveness.repository.LivenessRepository
import retrofit2.Retrofit

/**
 * Helper to create repository
 *
 */
object LivenessFactory {

    /**
     * Get repository with/without detect api service
     *
     * @param isVerify
     * @param retrofit
     * @return liveness repository
     */
    fun getLivenessRepo(isVerify: Boolean = false, retrofit: Retrofit = AuthMe.api): LivenessRepository {
        // Both interfaces are used through LivenessCommonApiService. By default the shared
        // AuthMe.api Retrofit creates them, and isVerify true selects the detect service.
        val livenessApiService: LivenessCommonApiService = if (isVerify) {
            retrofit.create(LivenessDetectApiService::class.java)
        } else {
            retrofit.create(LivenessApiService::class.java)
        }

        return LivenessRepository(livenessApiService)
    }

}
