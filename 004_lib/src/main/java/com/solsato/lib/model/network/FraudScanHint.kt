package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

// 스캔 힌트 설정
data class FraudScanHint(
    @SerializedName("isEnabled")
    val isEnabled: Boolean? = null,

    @SerializedName("style")
    val style: String? = null,

    @SerializedName("color")
    val color: String? = null,

    @SerializedName("opacity")
    val opacity: Float? = null
)
