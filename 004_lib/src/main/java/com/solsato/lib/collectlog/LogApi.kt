/*
 * Retrofit endpoint for uploading one log entry; with Call<Void>, any response body is discarded.
 */
package com.solsato.lib.collectlog

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface LogApi {
    @POST("/api/identity-verification/v1/logs/collect")
    fun uploadLog(@Body logRequestBody: LogRequestBody): Call<Void>
}
