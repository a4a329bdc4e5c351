package com.solsato.lib.liveness.preferences

/**
 * Liveness SDK's provide basic helper for local/remote encode ID
 */
interface LivenessPreferenceHelper {
    /**
     * Get Local saved Encode ID
     */
    fun getLocalLivenessId(): String?

    /**
     * set Local saved Encode ID
     */
    fun setLocalLivenessId(value: String?)

    /**
     * Get Server saved Encode ID
     */
    fun getLivenessEncodeId(): String?

    /**
     * set Server saved Encode ID
     */
    fun setLivenessEncodeId(value: String?)
}
