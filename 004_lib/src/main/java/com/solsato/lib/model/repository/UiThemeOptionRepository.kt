/*
 * Fetches UI theme options for a theme id; the result may be null.
 */
package com.solsato.lib.model.repository

import com.solsato.lib.model.network.GetOptionResponse

interface UiThemeOptionRepository {
    suspend fun getUiTheme(themeId: String): GetOptionResponse?
}
