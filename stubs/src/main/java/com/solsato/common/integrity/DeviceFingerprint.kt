// Stand-in for the maker's common library: a device fingerprint hashed from Build.
package com.solsato.common.integrity

import android.content.Context
import android.os.Build
import java.security.MessageDigest

object DeviceFingerprint {

    /**
     * SHA-256 in hex of the hardware and build fields plus the app's package name, so the same
     * app on the same build gives the same value.
     */
    fun collect(context: Context): Map<String, String> {
        val source = listOf(
            Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.HARDWARE,
            Build.BOARD, Build.FINGERPRINT, context.packageName
        ).joinToString("|") { it.orEmpty() }
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        return mapOf("deviceFingerprint" to digest.joinToString("") { "%02x".format(it) })
    }
}
