package com.solsato.lib.liveness.repository

import com.solsato.lib.liveness.repository.models.InitResponseModel

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * API Service for the identity-verification liveness endpoints
 */
interface LivenessApiService : LivenessCommonApiService {

    /**
     * post face compare api
     * @param request compare request
     * @return compare result body
     */
    @POST("/api/face/app-flow/compare")
    fun compareFace(@Body request: RequestBody): Call<ResponseBody>

    /**
     * Remove in server, we will remove this in future.
     */
    @Deprecated("Remove in server, we will remove this in future.")
    @Multipart
    @POST("/api/face2/compareFaceImage")
    fun compareFaceImage(@Part("Image1\"; filename=\"Image1.jpeg")image1: RequestBody, @Part("Image2\"; filename=\"Image2.jpeg")image2: RequestBody): Call<ResponseBody>

    /**
     * Override api, we need the different api
     */
    @POST("/api/identity-verification/liveness/v3/detect")
    override fun detect(@Body request: RequestBody): Call<ResponseBody>

    /**
     * Override api, we need the different api
     */
    @POST("/api/identity-verification/liveness/v3/init")
    override fun init(@Body body: Any): Call<InitResponseModel>

}
