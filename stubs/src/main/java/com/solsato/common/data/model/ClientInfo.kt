// Stand-in for the maker's common library: the client description sent with liveness and OCR init.
package com.solsato.common.data.model

/**
 * Gson writes the property names as keys; signals holds the device integrity and fingerprint
 * values.
 */
data class ClientInfo(
    val sdkVersion: String,
    val platform: String,
    val osVersion: String,
    val device: String,
    val signals: Map<String, String>
)
