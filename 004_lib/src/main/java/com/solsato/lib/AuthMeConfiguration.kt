/*
 * Holds the SDK's mutable settings with their defaults, plus a list of SSL pins. Builder never
 * creates a configuration of its own: each setter writes straight into AuthMe.configuration and
 * returns the Builder for chaining, and build() then marks that shared object activated through
 * configSet(). Pins accumulate, because both sslCert forms append, so repeated calls add to
 * earlier pins rather than replacing them.
 */
package com.solsato.lib

import com.solsato.lib.common.DeviceType
import com.solsato.lib.model.domain.SSLCertPin
import com.solsato.lib.model.domain.SSLCertPins
import java.util.Locale

class AuthMeConfiguration {

    /**
     * Set to true by configSet(), which Builder.build() calls; nothing in this class sets it back
     * to false.
     */
    internal var activated: Boolean = false

    /**
     * 访问 API 的地址， 默认"https://api.acme.example"
     */
    var hostUrl: String = defaultUrl
    
    /**
     * SDK 的界面语言，默认值 Locale.ENGLISH。
     */
    var locale: Locale = Locale.ENGLISH

    /**
     * 激活 SDK 提供的证书
     */
    var activateCertificate: String = ""

    /**
     * 激活 SDK 提供的 Token
     */
    var activateToken: String = ""

    /**
     * 是否显示 Statement
     */
    var showStatement: Boolean = true

    /**
     * 是否上传全屏图片到服务器，默认 false
     */
    var isUploadFullFrameEnabled = false

    /**
     * 设备类型
     */
    var deviceType: DeviceType = DeviceType.Mobile

    internal val certs = mutableListOf<SSLCertPin>()

    internal fun configSet() {
        activated = true
    }

    /**
     * Runs the block on a fresh SSLCertPins receiver, then appends every pin it collected to
     * certs.
     */
    fun sslCert(block: SSLCertPins.() -> Unit) {
        val pins = SSLCertPins().apply(block)
        certs.addAll(pins)
    }

    /**
     * Helper class to manage initialization
     */
    class Builder {
        /**
         * The base URL of the API
         */
        fun hostUrl(url: String): Builder {
            // Writes to AuthMe.configuration rather than to a Builder field, so the value is
            // already set before build() runs.
            AuthMe.configuration.hostUrl = url
            return this
        }

        fun locale(userLocale: Locale): Builder {
            AuthMe.configuration.locale = userLocale
            return this
        }

        fun certificate(cert: String) : Builder {
            AuthMe.configuration.activateCertificate = cert
            return this
        }

        fun token(jwt: String): Builder {
            AuthMe.configuration.activateToken = jwt
            return this
        }

        fun showStatement(isShow: Boolean): Builder {
            AuthMe.configuration.showStatement = isShow
            return this
        }

        fun uploadFullFrame(isEnabled: Boolean): Builder {
            AuthMe.configuration.isUploadFullFrameEnabled = isEnabled
            return this
        }

        fun sslCert(certList: List<SSLCertPin>): Builder {
            AuthMe.configuration.certs.addAll(certList)
            return this
        }

        fun deviceType(deviceType: DeviceType): Builder {
            AuthMe.configuration.deviceType = deviceType
            return this
        }

        /**
         * Completes the initialization.
         */
        fun build() {
            // Only sets activated; the settings were already stored by the earlier setter calls.
            AuthMe.configuration.configSet()
        }
    }

    companion object {
        const val PREFS_AUTHME_LOCALE_SETTINGS = "AuthmeLocaleSettings"
        const val KEY_PREFS_ALS_LANGUAGE = "language"
        const val KEY_PREFS_ALS_COUNTRY = "country"
        const val KEY_PREFS_ALS_VARIANT = "variant"

        private const val defaultUrl: String = "https://api.acme.example"


        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }
    }
}
