package com.solsato.lib.common

import android.content.Context
import android.content.SharedPreferences
import com.solsato.common.AuthMeModelPreferenceHelper

/**
 * Keeps the downloaded model infos in one SharedPreferences file. The liveness and OCR helpers
 * extend it and keep their own keys in the same file, so clearAll removes those too.
 */
open class DefaultAuthMeModelPreferencesHelper(context: Context) : AuthMeModelPreferenceHelper {

    protected val prefs: SharedPreferences =
        context.getSharedPreferences("AuthmeModelPreferences", Context.MODE_PRIVATE)

    /**
     * A missing key, or one stored as null, gives defValue.
     */
    override fun getString(key: String, defValue: String): String =
        prefs.getString(key, defValue) ?: defValue

    override fun putString(key: String, value: String) {
        // commit writes through at once; saveModelToLocal already runs on Dispatchers.IO.
        prefs.edit().putString(key, value).commit()
    }

    override fun clearAll() {
        prefs.edit().clear().commit()
    }
}
