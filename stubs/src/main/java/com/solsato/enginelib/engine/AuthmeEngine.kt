// Stand-in for the maker's engine library: its activation check and the key its reports are sealed for.
package com.solsato.enginelib.engine

object AuthmeEngine {

    /**
     * Checks an activation certificate and token. This stand-in holds no licence authority to
     * check them against, so it refuses every activation.
     */
    @JvmStatic
    fun verify(certificate: String, token: String): Boolean = false

    /**
     * The public key services' reports are meant for; empty when the caller seals the requests
     * itself.
     */
    @JvmStatic
    var reportKey: String = ""
}
