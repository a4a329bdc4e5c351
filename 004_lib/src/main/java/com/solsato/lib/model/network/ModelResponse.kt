/*
 * Describes a model by name, code and version, and splits the dotted version into integer parts.
 */
package com.solsato.lib.model.network

data class ModelResponse(
    val name: String,
    val version: String,
    val code: String
) {
    val majorVersion: Int
        get() {
            val versionList = version.split(".")
            return (if (0 < versionList.size) versionList[0] else "0").toInt()
        }
    val minorVersion: Int
        get() {
            val versionList = version.split(".")
            // A version of "3" has no second part, so this gives 0.
            return (if (1 < versionList.size) versionList[1] else "0").toInt()
        }
}
