package com.solsato.lib.model.network

// 스캔 힌트 설정
data class FraudScanHintData(
    val isEnabled: Boolean,  // 힌트 활성화 여부
    val style: String,       // 스타일
    val color: String,       // 색상
    val opacity: Float       // 투명도
)
