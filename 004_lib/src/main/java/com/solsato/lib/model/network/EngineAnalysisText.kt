package com.solsato.lib.model.network

import com.google.gson.annotations.SerializedName

// 엔진 분석 텍스트 설정
data class EngineAnalysisText(
    @SerializedName("motion_face")
    val motionFace: String? = null,

    @SerializedName("motion_idcard")
    val motionIdcard: String? = null,

    @SerializedName("motion_driver_license")
    val motionDriverLicense: String? = null,

    @SerializedName("motion_health_card")
    val motionHealthCard: String? = null,

    @SerializedName("motion_alien_resident_certificate")
    val motionAlienResidentCertificate: String? = null,

    @SerializedName("motion_passport")
    val motionPassport: String? = null
)
