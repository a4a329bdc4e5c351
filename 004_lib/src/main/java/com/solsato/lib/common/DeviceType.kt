/*
 * Closed set of device kinds, each with an optional string value; None has none.
 */
package com.solsato.lib.common

sealed class DeviceType(val value: String? = null) {
    object None : DeviceType(null)
    object Mobile : DeviceType("mobile")
    object Pad : DeviceType("pad")
    object Web : DeviceType("web")
}
