// Stand-in for the maker's engine library: its activation check and the key its reports are sealed with.
package com.solsato.enginelib.engine

object AuthmeEngine {

    /**
     * The key engine reports are sealed with: null (never set) leaves a report as plain JSON, ""
     * gives Base64 of the JSON, any other key (Base64 of an X.509 RSA key) seals it for the server
     * that handed the key out. Callers assign it or call [setReportKey].
     */
    @Volatile
    @set:JvmName("assignReportKey")
    var reportKey: String? = null

    /**
     * Checks an activation certificate and token. This stand-in holds no licence authority to
     * check them against, so it refuses every activation.
     */
    @JvmStatic
    fun verify(certificate: String, token: String): Boolean = false

    @JvmStatic
    fun setReportKey(key: String) {
        reportKey = key
    }
}
