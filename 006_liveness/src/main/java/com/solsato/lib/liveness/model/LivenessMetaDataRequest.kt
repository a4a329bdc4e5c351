/*
 * Final report upload: session id and report text, serialized as id and data.
 */
package com.solsato.lib.liveness.model

import com.google.gson.annotations.SerializedName

data class LivenessMetaDataRequest (
    @SerializedName("id")
    val id: String,

    @SerializedName("data")
    val data: String

)
