/*
 * Sends an in-memory byte array as an OkHttp request body and reports upload percentage on the
 * main thread. writeTo copies the bytes to the sink in 1024-byte chunks, and after each chunk it
 * posts a ProgressUpdater to the main looper, which passes the percentage to the listener.
 */
package com.solsato.lib.network

import android.os.Handler
import android.os.Looper
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class ProgressRequestBody(
    val bytes: ByteArray,
    val contentType: MediaType = "image/jpeg".toMediaType(),
    val listener: (progress: Int) -> Unit = {}
) : RequestBody() {

    companion object {
        private const val DEFAULT_BUFFER_SIZE = 1024
    }

    override fun contentType(): MediaType = contentType

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        val fileLength = bytes.size
        val handler = Handler(Looper.getMainLooper())
        var uploaded = 0
        // An empty array skips the loop, so the listener is never called.
        while (uploaded < bytes.size) {
            val chunkEnd = minOf(uploaded + DEFAULT_BUFFER_SIZE, bytes.size)
            sink.write(bytes.copyOfRange(uploaded, chunkEnd))
            uploaded = chunkEnd
            handler.post(ProgressUpdater(uploaded, fileLength))
        }
    }

    inner class ProgressUpdater constructor(
        private val mUploaded: Int,
        private val mTotal: Int
    ) : Runnable {

        /**
         * The percentage is rounded down; for example, 1024 of 2500 bytes gives 40.96, which is
         * reported as 40.
         */
        override fun run() = listener((mUploaded * 100.0 / mTotal).toInt())
    }
}
