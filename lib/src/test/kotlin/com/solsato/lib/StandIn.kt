package com.solsato.lib

import com.solsato.stub.server.StandInServer

/** One stand-in server for every test class: the library keeps clients built on the first host it saw. */
object StandIn {
    val server: StandInServer by lazy { StandInServer().start() }

    /** Points the library at the stand-in server and signs in with a token it issued. */
    fun signIn(): StandInServer {
        authmeConfigReset()
        authmeConfig { hostUrl = server.url }
        AuthMe.refreshToken(server.issueToken())
        return server
    }
}
