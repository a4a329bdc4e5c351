package com.solsato.lib.network

import android.os.Build

import androidx.lifecycle.MutableLiveData

import com.solsato.lib.AuthMe

import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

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

class RetrofitManager {
    /**
     * Must stay declared before retroBuilder, because the client getter reads it during
     * construction.
     */
    private val interceptor =
        HttpLoggingInterceptor().apply {
            this.level = HttpLoggingInterceptor.Level.BASIC
        }
    internal val onAccessTokenError = MutableLiveData(false)
    /**
     * The client getter builds a new OkHttpClient on each read, so this keeps the one built at
     * construction and later cert changes do not reach it.
     */
    internal val retroBuilder =
        Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)

    /**
     * Turns a timeout into a synthetic 504 with an empty body, so callers get a response instead
     * of an exception.
     */
    private fun socketTimeoutException(chain: Interceptor.Chain, exc: SocketTimeoutException) =
        Response.Builder().request(chain.request())
            .protocol(Protocol.HTTP_2)
            .message(exc.message ?: "SocketTimeoutException")
            .body(
                "".toResponseBody("*/*".toMediaType())
            )
            .code(504)
            .build()


    //makes OkHttpClient
    val client: OkHttpClient
        get() =
            OkHttpClient.Builder()
                .certificatePinner(
                    CertificatePinner.Builder()
                        .apply {
                            // An empty cert list adds no pins.
                            AuthMe.configuration.certs.forEach {
                                add(it.domain, it.pin)
                            }
                        }
                        .build()
                )
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(600, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .addInterceptor(object : Interceptor {
                    // With no token, an empty Authorization header is sent.
                    override fun intercept(chain: Interceptor.Chain): Response = try {
                        chain.proceed(
                            chain.request().newBuilder()
                                .addHeader("Authorization", AuthMe.accessToken ?: "")
                                .addHeader(
                                    "sdk-info",
                                    "sdk-version: 2.8.5; device: ${Build.MODEL};",
                                )
                                .build()
                        )
                    } catch (exc: SocketTimeoutException) {
                        exc.printStackTrace()
                        socketTimeoutException(chain, exc)
                    }
                })
                .addInterceptor(object : Interceptor {
                    // Registered after the header interceptor, so it sees the final response code.
                    override fun intercept(chain: Interceptor.Chain): Response = try {
                        val proceed = chain.proceed(chain.request())
                        proceed.request.url
                        Timber.d("code: ${proceed.code}")
                        // Any non-401 response clears the flag, and postValue is safe from OkHttp
                        // threads.
                        onAccessTokenError.postValue(proceed.code == 401)

                        proceed
                    } catch (exc: SocketTimeoutException) {
                        exc.printStackTrace()
                        socketTimeoutException(chain, exc)
                    }
                })
                .build()

    //Builds Retrofit against the configured host
    internal val apiService: Retrofit
        get() = retroBuilder
            .baseUrl(AuthMe.configuration.hostUrl)
            .build()

    /**
     * Resets the flag until the next 401 response.
     */
    fun clearAccessTokenError() {
        onAccessTokenError.postValue(false)
    }

}
