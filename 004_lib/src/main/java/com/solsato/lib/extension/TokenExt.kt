/*
 * Reads the exp claim from the base64url-encoded middle segment of a dot-separated token and
 * returns it multiplied by 1000.
 */
package com.solsato.lib.extension

import android.util.Base64
import org.json.JSONObject

fun String.getExpireMilliseconds(): Long {
    val parts = split(".")
    val payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE)
    val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
    val expSeconds = payload.getLong("exp") * 1000
    return expSeconds
}
