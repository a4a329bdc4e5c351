/*
 * Builds the OkHttp client and the Retrofit instance for the API services. Every request passes
 * through basic logging first. It then goes through a step that adds the Authorization and
 * sdk-info headers. Last comes a step that records in onAccessTokenError whether the response was
 * 401. Socket timeouts become a synthetic 504 response instead of an exception. Certificate pins
 * and the base URL are read from AuthMe.configuration when the client and the Retrofit are built.
 */
package com.solsato.lib.network

import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.solsato.lib.AuthMe
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

internal class RetrofitManager {
    private val interceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
        redactHeader("Authorization")
    }

    /**
     * Becomes true after a 401 response and false after any other response, and
     * clearAccessTokenError also resets it.
     */
    internal val onAccessTokenError: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Builds a 504 reply with an empty body and the timeout message, so callers get an HTTP error
     * instead of a thrown timeout.
     */
    private fun socketTimeoutResponse(
        chain: Interceptor.Chain,
        e: SocketTimeoutException
    ): Response = Response.Builder()
        .request(chain.request())
        .protocol(Protocol.HTTP_2)
        .message(e.message ?: "SocketTimeoutException")
        .body("".toResponseBody("*/*".toMediaType()))
        .code(504)
        .build()

    /**
     * Each read builds a new client, with pins taken from the current configuration.
     */
    val client: OkHttpClient
        get() {
            val certificatePinner = CertificatePinner.Builder().apply {
                AuthMe.configuration.certs.forEach {
                    add(it.domain, it.pin)
                }
            }.build()
            return OkHttpClient.Builder()
                .certificatePinner(certificatePinner)
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(600, TimeUnit.SECONDS) // write timeout 是發request到server的timeout
                .readTimeout(600, TimeUnit.SECONDS) // read timeout 是接收回應的timeout
                .addInterceptor(interceptor)
                .addInterceptor(Interceptor { chain ->
                    try {
                        // The token is read again for every request, so a new access token applies
                        // without rebuilding the client.
                        val authReqBuilder =
                            chain.request()
                                .newBuilder()
                                .addHeader(
                                    "Authorization",
                                    AuthMe.accessToken ?: ""
                                )
                        return@Interceptor chain.proceed(
                            authReqBuilder
                                .addHeader("sdk-info", "sdk-version: 2.8.9; device: ${Build.MODEL};")
                                .build()
                        )
                    } catch (e: SocketTimeoutException) {
                        e.printStackTrace()
                        return@Interceptor socketTimeoutResponse(chain, e)
                    }
                })
                .addInterceptor(Interceptor { chain ->
                    try {
                        val request = chain.request()
                        val response = chain.proceed(request)
                        Timber.d("code: ${response.code}")
                        // postValue is used because interceptors may run off the main thread.
                        onAccessTokenError.postValue(response.code == 401)
                        return@Interceptor response
                    } catch (e: SocketTimeoutException) {
                        e.printStackTrace()
                        return@Interceptor socketTimeoutResponse(chain, e)
                    }
                })
                .build()
        }

    /**
     * Reads client once, when RetrofitManager is created, so pins configured after that do not
     * reach this builder.
     */
    internal val retroBuilder: Retrofit.Builder = Retrofit.Builder()
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)

    /**
     * Each read builds a new Retrofit with the current hostUrl, but it keeps the client fixed in
     * retroBuilder.
     */
    internal val apiService: Retrofit
        get() = retroBuilder
            .baseUrl(AuthMe.configuration.hostUrl)
            .build()

    fun clearAccessTokenError() {
        onAccessTokenError.postValue(false)
    }
}
