package com.solsato.lib

import timber.log.Timber

/**
 * DSL Configure: 函数作用域使用 [AuthMe.configuration]
 */
fun authmeConfig(config: AuthMeConfiguration.() -> Unit) {
    // Applies only before activation. Call authmeConfigReset first to change settings afterwards.
    if (AuthMe.configuration.activated) {
        Timber.w("Please configure Acme SDK before it has been initialized. otherwise this action will take no effect.")
        return
    }
    AuthMe.configuration.apply(config).configSet()
}

fun authmeConfigReset() {
    // Clears only the flag. Current values and accumulated certs stay.
    AuthMe.configuration.activated = false
}
