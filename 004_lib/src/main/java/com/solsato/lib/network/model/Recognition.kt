/*
 * Maps a value to another type by serializing it to JSON with Gson and parsing that JSON back, so
 * fields match by name.
 */
package com.solsato.lib.network.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal inline fun <I, reified O> I.convert(): O {
    return Gson().fromJson(Gson().toJson(this), object : TypeToken<O>() {}.type)
}

internal fun <T> T.serializeToMap(): Map<String, String> {
    return Gson().fromJson(Gson().toJson(this), object : TypeToken<Map<String, String>>() {}.type)
}
