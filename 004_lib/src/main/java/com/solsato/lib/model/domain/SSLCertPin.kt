/*
 * Pairs a domain with a pin, given directly or read from a file's text.
 */
package com.solsato.lib.model.domain

import java.io.File

class SSLCertPin(
    val domain: String,
    internal val pin: String,
) {
    constructor(domain: String, certFile: File) : this(domain, certFile.readText())
}
