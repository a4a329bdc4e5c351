package com.solsato.lib.liveness.repository

import com.solsato.lib.liveness.repository.models.InitResponseModel
import com.solsato.lib.network.RemoteApiService

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body

/**
 * API Service
 */
interface LivenessCommonApiService : RemoteApiService {

    /**
     * initialize a liveness session
     * @param body empty body
     * @return init response
     */
    fun init(@Body body: Any = Any()): Call<InitResponseModel>

    /**
     * post face image to detect liveness
     * @param request detect request
     * @return liveness detect result body
     */
    fun detect(@Body request: RequestBody): Call<ResponseBody>
}
