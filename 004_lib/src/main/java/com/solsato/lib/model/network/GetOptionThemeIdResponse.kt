/*
 * Holds the theme id read from a response.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

/**
 * A missing key leaves an empty string.
 */
class GetOptionThemeIdResponse(
    @SerializedName("themeId")
    val themeId: String = "",
)
