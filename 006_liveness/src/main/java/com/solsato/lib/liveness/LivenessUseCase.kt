package com.solsato.lib.liveness

class LivenessUseCase {
    /**
     * Each instance builds its own repository and Retrofit service through the LivenessFactory
     * defaults.
     */
    private val repository = LivenessFactory.getLivenessRepo()
}
