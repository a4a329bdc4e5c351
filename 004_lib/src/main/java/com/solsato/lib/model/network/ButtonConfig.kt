/*
 * Optional button styling read by Gson: normal and disabled colors, opacities, border, corner
 * radius and text settings.
 */
package com.solsato.lib.model.network

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ButtonConfig(
    @SerializedName("cornerRadius")
    val cornerRadius: Int? = null,

    @SerializedName("backgroundColor")
    val backgroundColor: String? = null,

    @SerializedName("disabledBackgroundColor")
    val disabledBackgroundColor: String? = null,

    @SerializedName("backgroundOpacity")
    val backgroundOpacity: Float? = null,

    @SerializedName("borderColor")
    val borderColor: String? = null,

    @SerializedName("disabledBorderColor")
    val disabledBorderColor: String? = null,

    @SerializedName("borderOpacity")
    val borderOpacity: Float? = null,

    @SerializedName("borderWidth")
    val borderWidth: Int? = null,

    @SerializedName("textColor")
    val textColor: String? = null,

    @SerializedName("disabledTextColor")
    val disabledTextColor: String? = null,

    @SerializedName("textWeight")
    val textWeight: String? = null,

    @SerializedName("fontSize")
    val fontSize: Int? = null
)
