/*
 * Declares the Retrofit endpoints for a liveness check: session init, metadata and frame uploads
 * (plain or wrapped in LivenessEncryptBody), detection, result lookup and face comparison. Each
 * method returns an unexecuted Call, so the caller picks synchronous execute or async enqueue and
 * must handle HTTP errors itself.
 */
package com.solsato.lib.liveness.repository

import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.liveness.model.LivenessEncryptBody
import com.solsato.lib.liveness.model.LivenessInitRequest
import com.solsato.lib.liveness.model.LivenessMetaDataRequest
import com.solsato.lib.liveness.repository.models.InitResponseModel
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface LivenessApiService {

  /**
   * Only init and getResult return typed models, parsed by the configured converter.
   */
  @POST("/api/identity-verification/v3/liveness/init")
  fun init(@Body body: LivenessInitRequest): Call<InitResponseModel>

  @POST("/api/identity-verification/v3/liveness/meta")
  fun uploadMetaData(@Body request: LivenessMetaDataRequest): Call<ResponseBody>

  @POST("/api/identity-verification/v3/liveness/meta/encrypted")
  fun uploadMetaDataEncrypt(@Body encryptBody: LivenessEncryptBody): Call<ResponseBody>

  /**
   * Takes a raw RequestBody, so the caller sets the content type and bytes.
   */
  @POST("/api/identity-verification/v3/liveness/frame-file")
  fun uploadFrameFile(@Body request: RequestBody): Call<ResponseBody>

  @POST("/api/identity-verification/v3/liveness/frame/encrypted")
  fun uploadFrameFileEncrypt(@Body encryptBody: LivenessEncryptBody): Call<ResponseBody>

  @POST("/api/identity-verification/v3/liveness/detect")
  fun detect(@Body request: RequestBody): Call<ResponseBody>

  /**
   * Lacking a leading slash, this path resolves against the base URL's path rather than the host
   * root; the id is URL-encoded into the segment.
   */
  @GET("api/identity-verification/v3/liveness/result/{id}")
  fun getResult(@Path("id") id: String): Call<AuthMeResult.LivenessResponse>

  /**
   * Raw ResponseBody leaves parsing to the caller.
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

}
