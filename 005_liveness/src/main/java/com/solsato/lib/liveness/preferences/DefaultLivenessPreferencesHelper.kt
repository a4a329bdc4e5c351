/*
 * Stores a local and a server liveness ID as nullable strings in the inherited shared preferences,
 * each under its own key.
 */
package com.solsato.lib.liveness.preferences

import android.content.Context

import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper

/**
 * Liveness Sdk 's default SharedPreferencesHelper
 */
class DefaultLivenessPreferencesHelper(context: Context) : DefaultAuthMeModelPreferencesHelper(context), LivenessPreferenceHelper {

    /**
     * Passing null to the setter removes this key, so the getter returns null again.
     */
    private val keyLocalEncodeId = "localLivenessID"
    override fun getLocalLivenessId(): String? {
        return prefs.getString(keyLocalEncodeId, null)
    }

    /**
     * apply() writes to disk in the background, but an immediate get already sees the new value.
     */
    override fun setLocalLivenessId(value: String?) {
        prefs.edit().putString(keyLocalEncodeId, value).apply()
    }

    /**
     * A separate key keeps the server ID apart from the local one.
     */
    private val keyLivenessEncodeId = "livenessEncodeID"
    override fun getLivenessEncodeId(): String? {
        return prefs.getString(keyLivenessEncodeId, null)
    }

    override fun setLivenessEncodeId(value: String?) {
        prefs.edit().putString(keyLivenessEncodeId, value).apply()
    }


}
