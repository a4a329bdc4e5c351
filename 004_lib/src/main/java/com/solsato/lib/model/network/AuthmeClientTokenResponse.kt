/*
 * Gson target for a token response; snake_case JSON keys map to camelCase fields, while scope
 * binds by its own field name.
 */
package com.solsato.lib.model.network

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AuthmeClientTokenResponse (
    @SerializedName("access_token")
    val accessToken: String,

    @SerializedName("expires_in")
    val expiresIn: Int,

    @SerializedName("token_type")
    val tokenType: String,

    val scope: String
)
