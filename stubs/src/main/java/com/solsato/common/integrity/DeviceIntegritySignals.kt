// Stand-in for the maker's common library: integrity signals read from Build and the app's flags.
package com.solsato.common.integrity

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build

object DeviceIntegritySignals {

    /**
     * Each value is "true" or "false": an emulator or test build, a build signed with test keys,
     * and a debuggable app.
     */
    fun collect(context: Context): Map<String, String> {
        val fingerprint = Build.FINGERPRINT.orEmpty()
        val emulator = fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator") ||
            fingerprint.contains("robolectric") ||
            Build.MODEL.orEmpty().contains("Emulator") ||
            Build.HARDWARE.orEmpty() in setOf("goldfish", "ranchu") ||
            Build.PRODUCT.orEmpty().contains("sdk")
        val testKeys = Build.TAGS.orEmpty().contains("test-keys")
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return mapOf(
            "emulator" to emulator.toString(),
            "testKeys" to testKeys.toString(),
            "debuggable" to debuggable.toString()
        )
    }
}
