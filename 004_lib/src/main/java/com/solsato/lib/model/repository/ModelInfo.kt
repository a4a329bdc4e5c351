/*
 * Names a model with its major and optional minor version and round-trips it as Gson JSON:
 * toString writes what fromString reads back. toVersion keeps only name and majorVersion.
 */
package com.solsato.lib.model.repository

import com.solsato.enginelib.engine.ModelVersion
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

data class ModelInfo(
    val name : String,
    val majorVersion : Int,
    val minorVersion : Int?) {
    override fun toString(): String {
        return Gson().toJson(this)
    }

    fun toVersion() = ModelVersion(name = name, majorVersion = majorVersion)

    companion object {
        // The cast throws if Gson yields null, and getModelList's runCatching turns that into a
        // failure.
        fun fromString(str : String) = Gson().fromJson(str, object  : TypeToken<ModelInfo>() {}.type) as ModelInfo
    }
}
