/*
 * Uploads error reports in the background. Each report is a message and stack trace with default
 * metadata, posted through a Retrofit LogApi service, and the outcome is only logged or printed.
 */
package com.solsato.lib.collectlog

import android.util.Log
import com.solsato.lib.AuthMe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object CollectLogManager {

    /**
     * This is created on first access to the object, so AuthMe.api must already be usable by then.
     */
    private val apiService = AuthMe.api.create(LogApi::class.java)

    // 创建元数据
    fun createMetadata(): LogMetadata {
        return LogMetadata()
    }

    // 发送日志请求
    fun sendLog(msg: String, stackTrace: String) {
        // Each call starts its own IO coroutine, so sendLog returns at once and the caller cannot
        // await the upload.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val metadata = createMetadata()
                val logRequestBody = LogRequestBody(msg, stackTrace, metadata)
                // execute() blocks, which the IO dispatcher allows. A non-2xx status returns as an
                // unsuccessful response, and I/O failures fall to the Exception branch.
                val response = apiService.uploadLog(logRequestBody).execute()

                // 这里用 withContext 切换到主线程
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        Log.d("", "Log sent successfully!")
                    } else {
                        println("Failed to send log: ${response.code()}")
                    }
                }
            } catch (e: HttpException) {
                // 捕获网络请求的异常
                withContext(Dispatchers.Main) {
                    println("Exception occurred: ${e.message}")
                }
            } catch (e: Exception) {
                // 捕获其他可能的异常
                withContext(Dispatchers.Main) {
                    println("Unknown error: ${e.message}")
                }
            }
        }
    }
}
