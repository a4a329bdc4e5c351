/*
 * Forwards theme-id lookups to an OptionService created from AuthMe.api at construction and
 * returns the service response as is.
 */
package com.solsato.lib.model.repository

import com.solsato.lib.AuthMe
import com.solsato.lib.model.network.GetOptionResponse
import com.solsato.lib.network.OptionService

internal class UiThemeOptionRepositoryImpl : UiThemeOptionRepository {

    private val service: OptionService = AuthMe.api.create(
        OptionService::class.java
    )

    override suspend fun getUiTheme(themeId: String): GetOptionResponse? {
        return service.getUiTheme(themeId)
    }
}
