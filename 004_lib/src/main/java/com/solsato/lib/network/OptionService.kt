/*
 * Declares two Retrofit GET endpoints: one returns options for an optional device type, and one
 * returns a UI theme looked up by its identifier; Retrofit leaves out a null device type query.
 */
package com.solsato.lib.network

import com.solsato.lib.model.network.GetOptionResponse
import com.solsato.lib.model.network.GetOptionThemeIdResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface OptionService {

    @GET("/api/identity-verification/v1/option")
    suspend fun getOption(@Query("deviceType") deviceType: String?): GetOptionThemeIdResponse

    @GET("/api/identity-verification/v1/ui-themes/{themeId}")
    suspend fun getUiTheme(@Path("themeId") themeId: String): GetOptionResponse

}
