/*
 * Decides how a token is obtained for a scanning feature and fetches it on demand. The Builder
 * takes either server parameters with an event callback, or a token callback alone. build copies
 * its values into the shared AuthmeUI.clientSetting instance. getToken reads that shared state:
 * with parameters and an event callback it requests a client-credentials token through Retrofit,
 * and otherwise it asks the token callback.
 */
package com.solsato.lib.ui

import com.solsato.lib.extension.executeCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Authentication settings for the authme
 */
class AuthClientSetting(
    var authParams: AuthParams? = null,
    var eventCallback: ((AuthMeFeature) -> String?)? = null,
    var tokenCallback: ((AuthMeFeature) -> String?)? = null
) {
    class Builder {

        var authParams: AuthParams? = null
        var eventCallback: ((AuthMeFeature) -> String?)? = null
        var tokenCallback: ((AuthMeFeature) -> String?)? = null

        /**
         * Set by build. After that, onEvent and onToken throw.
         */
        var built: Boolean = false

        /**
         * Throws if a token callback is already set, so the builder never holds both callbacks.
         */
        fun onEvent(callback: (AuthMeFeature) -> String?) = apply {
            if (!built) {
                if (tokenCallback == null) {
                    eventCallback = callback
                } else {
                    throw IllegalStateException("Cannot set both event and token callbacks")
                }
            } else {
                throw IllegalStateException("Cannot set event callback after build")
            }
        }

        fun onToken(callback: (AuthMeFeature) -> String?) = apply {
            if (!built) {
                if (eventCallback == null) {
                    tokenCallback = callback
                } else {
                    throw IllegalStateException("Cannot set both event and token callbacks")
                }
            } else {
                throw IllegalStateException("Cannot set token callback after build")
            }
        }

        fun authParams(
            domain: String,
            clientId: String,
            clientSecret: String,
            customerId: String
        ) = apply {
            this.authParams = AuthParams(
                tokenUrl = domain,
                clientId = clientId,
                clientSecret = clientSecret,
                customerId = customerId
            )
        }

        /**
         * Build the settings
         */
        fun build() {
            // The only valid setups are a token callback alone, or authParams together with an
            // event callback. For example, authParams without an event callback and with no token
            // callback throws here.
            if (tokenCallback == null && (authParams == null || eventCallback == null)) {
                throw IllegalStateException("Both authParam and eventCallback must be set or tokenCallback must be set.")
            } else {
                built = true
            }

            // Overwrites the shared settings object, which getToken reads later.
            AuthmeUI.clientSetting.apply {
                authParams = this@Builder.authParams
                eventCallback = this@Builder.eventCallback
                tokenCallback = this@Builder.tokenCallback
            }
        }
    }

    private val tokenService: TokenService = Retrofit.Builder()
        .baseUrl("https://localhost/")
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(TokenService::class.java)

    /**
     * A suspending function to get token. 
     */
    suspend fun getToken(feature: AuthMeFeature): String? = withContext(Dispatchers.IO) {

        // Copied to locals because the properties are mutable vars, which lets the null checks
        // smart-cast.
        val localAuthParams = authParams
        val localEventCallback = eventCallback

        if (localAuthParams != null && localEventCallback != null) {
            val customerId = localAuthParams.customerId
            // A null event name becomes "default" in the scope. For example, customer id c1 gives
            // "AuthmeServices customer_id:c1 event_name:default".
            val eventName = localEventCallback(feature) ?: "default"

            val callResult = tokenService.requestToken(
                tokenUrl = localAuthParams.tokenUrl,
                clientId = localAuthParams.clientId,
                clientSecret = localAuthParams.clientSecret,
                grantType = "client_credentials",
                scope = "AuthmeServices customer_id:$customerId event_name:$eventName"
            ).executeCall().getOrNull()

            // Null when getOrNull yields no result.
            callResult?.accessToken
        } else {
            // Reached when either authParams or the event callback is missing. Returns null if no
            // token callback is set either.
            tokenCallback?.invoke(feature)
        }

    }
}
