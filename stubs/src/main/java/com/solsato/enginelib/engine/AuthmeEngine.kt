// Stand-in for the maker's engine library: its activation check.
package com.solsato.enginelib.engine

object AuthmeEngine {

    /**
     * Checks an activation certificate and token. This stand-in holds no licence authority to
     * check them against, so it refuses every activation.
     */
    @JvmStatic
    fun verify(certificate: String, token: String): Boolean = false
}
