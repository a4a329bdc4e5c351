/*
 * Base activity that sets a locale on the base context before it is attached, turns on
 * edge-to-edge drawing, and offers helpers that tint, hide or show the system bars and pad a view
 * by their insets. It reads the int extra "request_code" from the launching Intent, or 0 if there
 * is none, and sends it back under the same key when setting the result, so the caller can match
 * each result to its request.
 */
package com.solsato.lib.ui.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.solsato.lib.common.getCurrentLocale
import com.solsato.lib.common.newLocale
import java.util.Locale

open class AuthmeActivityBase : AppCompatActivity() {

    /**
     * Read once, on first access, so the value is taken from the Intent the activity was launched
     * with.
     */
    val requestCode: Int by lazy {
        intent.getIntExtra("request_code", 0)
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base stays null; otherwise the locale from getCurrentLocale, or
        // Locale.getDefault() when that is null, is applied through newLocale.
        val newContext = newBase?.let { base ->
            val currentLocale = base.getCurrentLocale() ?: Locale.getDefault()
            base.newLocale(currentLocale)
        }
        super.attachBaseContext(newContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window draws behind the system bars before any
        // subclass setup runs.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
    }

    // 상태바 텍스트 색상 설정 (light: true면 어두운 텍스트, false면 밝은 텍스트)
    fun setLightStatusBar(isLight: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = isLight
    }

    // 네비게이션 바 텍스트 색상 설정 (light: true면 어두운 텍스트, false면 밝은 텍스트)
    fun setLightNavigationBar(isLight: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightNavigationBars = isLight
    }

    // 전체 화면 모드 설정 (시스템 바 숨김)
    fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)

        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // 시스템 바 다시 표시
    fun showSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * @param view: status bar, navigation bar 밑에 들어갈 view
     */
    fun applySystemBarInsets(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
            val systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

            // 시스템 바 영역만큼 패딩 추가
            v.setPadding(
                v.paddingLeft,
                systemBarsInsets.top,
                v.paddingRight,
                systemBarsInsets.bottom
            )
            // Returning CONSUMED keeps child views from receiving these insets, so only this view
            // gets the top and bottom padding; its left and right padding stay as they were.
            WindowInsetsCompat.CONSUMED
        }
    }

    fun setAuthmeResult(
        resultCode: Int,
        data: Intent? = null
    ) {
        val realData = data ?: Intent()
        realData.putExtra("request_code", requestCode)
        setResult(resultCode, realData)
    }
}
