/*
 * Wraps the Retrofit-generated CustomerApiService and reduces a personal-information call to
 * whether the server answered with success.
 */
package com.solsato.lib.repository

import retrofit2.Retrofit

internal class CustomerRepository(api: Retrofit) {

    private val apiService: CustomerApiService = api.create(CustomerApiService::class.java)

    fun personalInformation(request: PersonalInformationRequest): Boolean {
        // execute() blocks the calling thread, and isSuccessful is true only for HTTP 2xx;
        // transport failures throw IOException rather than returning false.
        return apiService.personalInformation(request)
                .execute()
                .isSuccessful
    }

}
