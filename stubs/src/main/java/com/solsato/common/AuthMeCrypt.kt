// Stand-in for the maker's common library: the encryption of uploads for a server that hands out a public key.
package com.solsato.common

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * A sealed payload is Base64 of the RSA-OAEP (SHA-256, MGF1 SHA-256) wrapped 256-bit AES key, a
 * 12-byte IV and the AES-GCM ciphertext with its 128-bit tag.
 */
class AuthMeCrypt {

    companion object {
        /** Set from liveness init: frames and the report go to the encrypted endpoints. */
        @Volatile
        var livenessShouldEncrypt: Boolean = false

        @Volatile
        private var publicKey: String? = null

        /** The server's key (Base64 of an X.509 RSA key) that [encrypt] seals with. */
        fun setPubKey(key: String) {
            publicKey = key
        }

        private val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
    }

    /** Seals the UTF-8 bytes of [data] with the key given to setPubKey. */
    fun encrypt(data: String): String =
        encrypt(publicKey ?: throw IllegalStateException("no public key was set"), data.toByteArray(Charsets.UTF_8))

    fun encrypt(publicKey: String, data: ByteArray): String {
        val random = SecureRandom()
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)))
        val aesKey = ByteArray(32).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, key, OAEP) }
            .doFinal(aesKey)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv)) }
            .doFinal(data)
        return Base64.getEncoder().encodeToString(wrapped + iv + sealed)
    }
}
