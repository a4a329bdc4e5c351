package com.solsato.lib.ui.utils

import android.graphics.Color
import android.graphics.ColorFilter
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.value.LottieValueCallback
import com.solsato.lib.AuthMe
import com.solsato.lib.ui.R
import com.solsato.lib.ui.view.ConicGradientProgressBar

/**
 * 로딩 뷰 관련 유틸리티 클래스입니다.
 * ConicGradientProgressBar를 도와주는 유틸리티입니다.
 */
object LoadingUtils {
    
    /**
     * LoadingView를 설정합니다.
     * 
     * @param loadingView 로딩 뷰
     * @param useConicGradient ConicGradientProgressBar 사용 여부 (기본값: true)
     * @param progress 초기 진행률 (사용되지 않음)
     * @param enableSpinAnimation 회전 애니메이션 활성화 (기본값: false, 사용되지 않음)
     */
    fun setupLoadingView(
        loadingView: View,
        useConicGradient: Boolean = true,
        progress: Float = 0f,
        enableSpinAnimation: Boolean = false
    ) {
        // Conic Gradient Progress Bar 설정
        val conicProgressBar = loadingView.findViewById<ConicGradientProgressBar>(R.id.conic_progress_bar)
        // The bar is shown only when requested and found in this layout. A missing bar is skipped,
        // never an error.
        if (useConicGradient && conicProgressBar != null) {
            conicProgressBar.visibility = View.VISIBLE
            // Any failure while reading the option or parsing it falls back to the bar's own
            // default color.
            try {
                conicProgressBar.setProgressColor(AuthMe.uiOption.uploadCompleteView.backgroundColor)
            } catch (e: Exception) {
                conicProgressBar.setProgressColor("#00C1B6")
            }
        } else {
            // ConicGradientProgressBar 사용 안 함
            conicProgressBar?.visibility = View.GONE
        }
    }

    fun updateProgress(loadingView: View, progress: Float) {
    }

    fun animateProgress(loadingView: View, targetProgress: Float, duration: Long = 1000) {
    }

    fun startSpinAnimation(loadingView: View) {
    }

}

/**
 * LottieAnimationView의 stroke 색상용 컬러 필터 콜백을 생성하는 확장 함수
 * (생성된 콜백은 뷰에 적용되지 않음)
 * 
 * @param colorHex HEX 형식의 색상 문자열 (예: "#FF0000")
 */
fun LottieAnimationView.setLottieStrokeColor(colorHex: String) {
    // Color.parseColor throws IllegalArgumentException for text it cannot read, such as a value
    // without the leading '#'.
    val color = Color.parseColor(colorHex)
    
    val colorFilter = SimpleColorFilter(color)
    val callback = LottieValueCallback<ColorFilter>(colorFilter)
}
