/*
 * Gson-mapped verification state body; any field stays null when the JSON omits its key.
 */
package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

class VerificationStateResponse {
    @SerializedName("state")
    var state: String? = null

    @SerializedName("code")
    var code: String? = null

    @SerializedName("customDetails")
    var customDetails: String? = null
}
