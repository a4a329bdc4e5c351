/*
 * Implements OptionRepository by passing the device type's value to an OptionService created from
 * AuthMe.api when this repository is constructed, returning its response unchanged.
 */
package com.solsato.lib.model.repository

import com.solsato.lib.AuthMe
import com.solsato.lib.common.DeviceType
import com.solsato.lib.model.network.GetOptionThemeIdResponse
import com.solsato.lib.network.OptionService

internal class OptionRepositoryImpl : OptionRepository {

    private val service: OptionService = AuthMe.api.create(
        OptionService::class.java
    )

    override suspend fun getOption(deviceType: DeviceType): GetOptionThemeIdResponse? {
        return service.getOption(deviceType.value)
    }
}
