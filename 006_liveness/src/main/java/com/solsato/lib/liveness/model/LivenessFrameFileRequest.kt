/*
 * Raw frame bytes with session id and index, built by uploadFrameFile.
 */
package com.solsato.lib.liveness.model

data class LivenessFrameFileRequest(
    val id: String,
    val data: ByteArray,
    val index: Int
)
