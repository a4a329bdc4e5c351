package com.solsato.lib.liveness.repository

import com.solsato.lib.liveness.repository.models.InitResponseModel
import com.solsato.lib.liveness.repository.models.VerifyResultResponseModel

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Same init and detect contract as LivenessCommonApiService, routed to the customer-management
 * liveness-verify v3 paths; the inherited default body still applies when init() is called without
 * one. Only this service fetches a verify result by id.
 */
interface LivenessDetectApiService : LivenessCommonApiService {

    /**
     * initialize a liveness session
     * @param body empty body
     * @return init response
     */
    @POST("/api/customer-management/liveness-verify/v3/init")
    override fun init(@Body body: Any): Call<InitResponseModel>

    /**
     * post face image to detect liveness
     * @param request detect request
     * @return liveness detect result body
     */
    @POST("/api/customer-management/liveness-verify/v3/detect")
    override fun detect(
        @Body request: RequestBody
    ): Call<ResponseBody>

    /**
     * get the liveness verify result
     * @param id result id
     * @return verify result
     */
    @GET("/api/customer-management/liveness-verify/v3/result/{id}")
    fun getVerifyResult(@Path("id") id: String): Call<VerifyResultResponseModel>
}
