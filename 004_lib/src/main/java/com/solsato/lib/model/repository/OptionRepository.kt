/*
 * Fetches the theme-id option response for a device type, Mobile by default.
 */
package com.solsato.lib.model.repository

import com.solsato.lib.common.DeviceType
import com.solsato.lib.model.network.GetOptionThemeIdResponse

interface OptionRepository {
    suspend fun getOption(deviceType: DeviceType = DeviceType.Mobile): GetOptionThemeIdResponse?
}
