/*
 * Declares a Retrofit POST endpoint that sends a PersonalInformationRequest as the body and
 * returns the raw response.
 */
package com.solsato.lib.repository

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface CustomerApiService {

    @POST("/api/customer/v1/personal-information")
    fun personalInformation(@Body request: PersonalInformationRequest): Call<ResponseBody>
}
