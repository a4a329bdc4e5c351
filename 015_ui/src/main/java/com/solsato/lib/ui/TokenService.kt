package com.solsato.lib.ui

import com.solsato.lib.model.network.AuthmeClientTokenResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The client-credentials token request, posted as a form to the full tokenUrl.
 */
internal interface TokenService {

    @FormUrlEncoded
    @POST
    fun requestToken(
        @Url tokenUrl: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("grant_type") grantType: String,
        @Field("scope") scope: String
    ): Call<AuthmeClientTokenResponse>
}
