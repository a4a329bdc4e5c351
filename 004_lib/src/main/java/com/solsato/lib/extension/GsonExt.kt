package com.solsato.lib.extension

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Generic for Gson.
 * @param T type to convert.
 * @receiver JSON to convert.
 */
inline fun <reified T : Any> Gson.fromJson(json: String): T =
    fromJson(json, object : TypeToken<T>() {}.type)
