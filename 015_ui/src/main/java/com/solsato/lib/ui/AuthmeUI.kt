package com.solsato.lib.ui

import com.solsato.lib.AuthMe

/**
 * The entrance of the authme.
 */
object AuthmeUI {

    /**
     * Filled in by AuthClientSetting.Builder.build.
     */
    internal val clientSetting: AuthClientSetting = AuthClientSetting()

    /**
     * Gets a token for the selected feature and passes it to [AuthMe.refreshToken].
     *
     * @see AuthMe
     */
    suspend fun selectFeature(feature: AuthMeFeature) {
        val token = clientSetting.getToken(feature)
        // refreshToken is skipped for a null or empty token, including one from a failed request.
        if (!token.isNullOrEmpty()) {
            AuthMe.refreshToken(token)
        }
    }
}
