/*
 * Persists two nullable card model identifiers in the inherited prefs, each under its own fixed
 * key; a getter returns null until its value is set.
 */
package com.solsato.lib.ocr.preferences

import android.content.Context
import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper

@Deprecated(message = "Use new download handler")
class DefaultOCRPreferencesHelper(context: Context) :
    DefaultAuthMeModelPreferencesHelper(context),
    OCRPreferenceHelper {
    override var cardDetectionEncodeId: String?
        get() = prefs.getString("cardDetectionEncodeID", null)
        set(value) {
            // apply() updates the in-memory value at once and writes to disk asynchronously,
            // without reporting failure.
            prefs.edit().putString("cardDetectionEncodeID", value).apply()
        }

    override var cardClassifierId: String?
        get() = prefs.getString("cardClassifierID", null)
        set(value) {
            prefs.edit().putString("cardClassifierID", value).apply()
        }
}
