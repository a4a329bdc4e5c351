// Stand-in for the maker's common library: sealing request payloads for the server's public key, with JDK crypto.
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
 * A payload is sealed with a fresh 256-bit AES key: Base64 of the key wrapped with RSA-OAEP
 * (SHA-256, MGF1 SHA-256) for the server's key (Base64 of its X.509 form), then a 12-byte IV, then
 * the AES-GCM ciphertext with its 128-bit tag.
 */
class AuthMeCrypt {

    fun encrypt(key: String, data: ByteArray): String {
        val random = SecureRandom()
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)))
        val aesKey = ByteArray(32).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, publicKey, oaep) }.doFinal(aesKey)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv)) }
            .doFinal(data)
        return Base64.getEncoder().encodeToString(wrapped + iv + sealed)
    }

    /** Seals json's UTF-8 bytes for [pubKey]; throws when no key was handed out. */
    fun encrypt(json: String): String =
        encrypt(pubKey ?: throw IllegalStateException("no public key"), json.toByteArray(Charsets.UTF_8))

    companion object {
        /** Whether the OCR requests go to the /encrypted endpoints, as the server's init-scan asked. */
        @JvmStatic
        var ocrShouldEncrypt: Boolean = false

        /** The server's public key from the last init-scan that handed one out. */
        @JvmStatic
        var pubKey: String? = null
    }
}
