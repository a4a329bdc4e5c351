@file:JvmName("PluginResultKt")

package com.solsato.lib.common

/**
 * Shared key string; the code that stores a value and the code that reads it must use this exact
 * text.
 */
const val KEY_PLUGIN_RESULT = "pluginResult"
