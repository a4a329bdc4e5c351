package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

// 로딩 페이지 설정
data class FraudAnimationLoadingPage(
    @SerializedName("backgroundOpacity")
    val backgroundOpacity: Float? = null,

    @SerializedName("countdownTime")
    val countdownTime: Int? = null,

    @SerializedName("isAutoTapEnabled")
    val isAutoTapEnabled: Boolean? = null
)
