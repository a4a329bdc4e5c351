/*
 * Declares Retrofit endpoints that fetch model metadata for a list of requested model names and
 * download a single model file by its code.
 */
package com.solsato.lib.network

import com.solsato.lib.model.network.ModelsResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ModelManagementApiService {

    @GET("/api/model-management/v1/model")
    suspend fun getModels(@Query("models") models: List<String>): ModelsResponse

    /**
     * Streaming hands back the raw body unbuffered, so the caller must read and close it.
     */
    @Streaming
    @GET("/api/model-management/v1/model/{code}/file")
    suspend fun downloadModel(
        @Path("code") code: String,
    ): Response<ResponseBody>
}
