/*
 * Parcelable AuthMeResult success holding two maps and a photo string, plus a key constant.
 */
package com.solsato.lib.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PluginResult(
    val mapResult: Map<String, String>, val photoBitmapBase64: String, val templateMap: Map<String, Int>
) : Parcelable, AuthMeResult.Success

const val KEY_PLUGIN_RESULT = "pluginResult"
