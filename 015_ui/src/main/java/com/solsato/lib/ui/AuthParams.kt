package com.solsato.lib.ui

/**
 * Authme server parameters
 */
class AuthParams(
    /**
     * Authentication server url
     */
    val tokenUrl: String,

    /**
     * The client id of the authentication server
     */
    val clientId: String,

    /**
     * The client secret of the authentication server
     */
    val clientSecret: String,

    /**
     * How to identify the customer
     */
    val customerId: String,
)

/**
 * Configures the client settings with a builder and applies them.
 */
fun authClientSetting(init: AuthClientSetting.Builder.() -> AuthClientSetting.Builder) {
    /**
     * init must return the builder, as its apply-based methods do; build throws if the callback
     * rules are not met.
     */
    AuthClientSetting.Builder().init().build()
}
