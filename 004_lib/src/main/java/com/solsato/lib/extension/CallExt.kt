package com.solsato.lib.extension

import com.solsato.lib.network.HttpErrorException
import java.io.File
import okhttp3.ResponseBody
import okio.buffer
import okio.sink
import retrofit2.Call
import timber.log.Timber

/**
 * Execute Call synchronously.
 * @receiver Retrofit Call.
 * @return Successful Call with response or Failure with Throwable.
 */
fun <T> Call<T>.executeCall(): Result<T> = try {
    val httpRequest = request()
    Timber.d("[API Request] ${httpRequest.method} ${httpRequest.url}")
    // execute() blocks the calling thread. Network errors and the HttpErrorException thrown below
    // are both caught at the end and returned as a failure.
    val httpResponse = execute()
    Timber.d("[API Response] ${httpResponse.code()} ${httpRequest.url}")

    if (httpResponse.isSuccessful) {
        val responseBody = httpResponse.body()

        // A successful response with no body (204 or 205) gives a failure, as callers read a body.
        if (responseBody == null) {
            Result.failure(HttpErrorException("Empty response body", httpResponse.code()))
        } else {
            // A 204 carrying an HTML page is treated as an error
            if (httpResponse.code() == 204) {
                // A missing header becomes an empty string, so a 204 with no Content-Type passes
                // through.
                val contentType = httpResponse.headers()["Content-Type"].orEmpty()
                if (contentType.contains("text/html", ignoreCase = true)) {
                    throw HttpErrorException(
                        message = "Unexpected HTML response",
                        code = httpResponse.code(),
                        errorBody = httpResponse.body().toString()
                    )
                }
            }

            Timber.d("Response: $responseBody")
            Result.success(responseBody)
        }

    } else {
        // string() consumes the error body, so it is read once here and reused for the log and the
        // exception.
        val errorBody = httpResponse.errorBody()?.string()
        Timber.e("[API Error] ${httpResponse.code()} ${httpRequest.url} message=${httpResponse.message()} body=$errorBody")
        throw HttpErrorException(httpResponse.message(), httpResponse.code(), errorBody)
    }
} catch (t: Throwable) {
    Result.failure(t)
}

/**
 * Execute Call synchronously.
 * @receiver Retrofit Call.
 * @return Whether the response is successful (code() in 200..299); false on any Throwable.
 */
fun <T> Call<T>.executeByHttpCode(): Boolean = runCatching {
    execute().isSuccessful
}.getOrElse { false }


/**
 * Blocks until the response arrives. body!! throws when the response has no body.
 */
fun okhttp3.Call.downloadFile(file: File): File {
    // use closes the sink and the response even when writing fails. Any existing file content is
    // overwritten.
    file.sink().buffer().use {
        execute().use { response -> it.writeAll(response.body!!.source()) }
    }
    return file
}

fun ResponseBody.downloadFile(file: File): File {
    file.sink().buffer().use {
        it.writeAll(source())
    }
    return file
}
