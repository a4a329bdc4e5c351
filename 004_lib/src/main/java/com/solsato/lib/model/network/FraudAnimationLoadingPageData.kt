package com.solsato.lib.model.network

// 애니메이션 설정 - 로딩 페이지 설정
data class FraudAnimationLoadingPageData(
    val backgroundOpacity: Float,      // 배경 불투명도
    val countdownTime: Int,             // 카운트다운 시간
    val isAutoTapEnabled: Boolean       // 자동 터치 활성화
)
