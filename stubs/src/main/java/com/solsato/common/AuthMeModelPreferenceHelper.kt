// Stand-in for the maker's common library: the store the model repository keeps model infos in.
package com.solsato.common

/**
 * Key-value store for model infos. getString never gives null: a missing key gives defValue.
 */
interface AuthMeModelPreferenceHelper {
    fun getString(key: String, defValue: String): String
    fun putString(key: String, value: String)
    fun clearAll()
}
