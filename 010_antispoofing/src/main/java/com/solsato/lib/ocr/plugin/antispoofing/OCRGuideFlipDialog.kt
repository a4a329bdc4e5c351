/*
 * Shows a guide dialog that counts down before the card-flip check starts. When the view is
 * created, it is hidden while a coroutine loads UI options that set the background opacity, the
 * countdown length and auto-tap. The view is then shown, the ready listener is notified and a
 * one-second Timer starts. At zero the dialog either calls start() itself or enables the button,
 * and start() cancels the timer, calls the done listener and dismisses. The ready listener must be
 * set before the options finish loading, and both listeners are cleared in onDestroyView.
 */
package com.solsato.lib.ocr.plugin.antispoofing

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.solsato.lib.AuthMe
import com.solsato.lib.utils.UIOptionUtils

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import timber.log.Timber

class OCRGuideFlipDialog : DialogFragment() {

    private var onClickListener: View.OnClickListener? = null
    private var onReadyListener: (() -> Unit)? = null
    private var timer: Timer? = null
    /**
     * Resolved once on first access, so if it is first read before the view exists, null stays
     * cached.
     */
    private val btnDone by lazy {  view?.findViewById<AppCompatButton>(R.id.btn_ocr_guide_flip_done) }
    /**
     * Decremented in place, so calling startCountdownTimer again resumes from the remaining count
     * rather than the configured one.
     */
    private var autoStartSec = 5
    /**
     * When false, reaching zero only enables the button and waits for a tap.
     */
    private var isAutoTapEnabled = true

    fun setOnReadyListener(onReady: () -> Unit) { onReadyListener = onReady }

    /**
     * Restarts from the current autoStartSec, disabling the button and appending the remaining
     * seconds to its label, as in "(5)".
     */
    fun startCountdownTimer() {
        timer?.cancel()
        timer = null
        btnDone?.isEnabled = false
        btnDone?.text = getString(com.solsato.lib.ui.R.string.sdk_general_startVerify) + " (" + autoStartSec + ")"
        timer = Timer()
        // Runs on a background thread, first after one second and then every second. UI changes
        // are posted to the main thread. For example, 5 reaches zero after five ticks, and a count
        // of zero or less ends on the first tick.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                        --autoStartSec
                        if (autoStartSec <= 0) {
                            timer?.cancel()
                            if (isAutoTapEnabled) {
                                start()
                            } else {
                                btnDone?.isEnabled = true
                                btnDone?.text = getString(com.solsato.lib.ui.R.string.sdk_general_startVerify)
                            }
                        } else {
                            btnDone?.text = getString(com.solsato.lib.ui.R.string.sdk_general_startVerify) + " (" + autoStartSec + ")"
                        }
                    }
                }
        }, 1000, 1000)
    }

    /**
     * Shared by the tap and auto-tap paths: it cancels the countdown, passes the button to the
     * done listener, then dismisses without state-loss checks and prints any exception.
     */
    private fun start() { timer?.cancel() ;  onClickListener?.onClick(btnDone) ; try{ dismissAllowingStateLoss() }catch (e: Exception){ e.printStackTrace() } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_ocr_guide_flip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timer?.cancel()
        timer = null
        view.alpha = 0f

        // The view stays transparent until the finally block, so a partly styled dialog is never
        // seen.
        lifecycleScope.launch {
            try {
                AuthMe.getOption()
                val fraudOption = AuthMe.uiOption.fraudAnimationLoadingPage
                fraudOption?.let {
                    // Opacity in 0..1 becomes an alpha byte: 0.5 gives 127 (#7F000000), clamped to
                    // 0..255, as a black background.
                    val alpha = (it.backgroundOpacity * 255).toInt().coerceIn(0, 255)
                    view.setBackgroundColor(Color.parseColor(String.format("#%02X000000", alpha)))
                    autoStartSec = it.countdownTime
                    isAutoTapEnabled = it.isAutoTapEnabled
                }
                view.findViewById<AppCompatTextView>(R.id.txt_ocr_guide_flip_reminder).apply {
                    text = "請手持證件，依動畫提示翻轉，每個角度皆須變為綠框才能通過"
                    UIOptionUtils.setTitleOneDarkMode(this)
                }
                btnDone?.apply {
                    UIOptionUtils.setFraudButton(this)
                    val params = layoutParams
                    if (params is ConstraintLayout.LayoutParams) {
                        // Height is derived from width at a 335:42 ratio.
                        params.dimensionRatio = "H,335:42"
                    }
                }
            } catch (e: Exception) {
                // Restores five seconds with auto-tap, overriding any option values already copied
                // before the failure.
                Timber.e(e, "載入防偽動畫配置失敗，使用預設值")
                autoStartSec = 5
                isAutoTapEnabled = true
            } finally {
                // Runs on both success and failure, so the dialog always appears and the countdown
                // starts, unless the dialog was destroyed while the options loaded.
                view.alpha = 1f
                onReadyListener?.invoke()
                if (isActive) startCountdownTimer()
            }
        }

        // The tap and the countdown both lead to start().
        btnDone?.setOnClickListener { start() }
        durationOnShow = System.currentTimeMillis()
    }

    /**
     * Cancelling stops ticks from touching a destroyed view, and dropping listeners stops them
     * being invoked or held afterwards.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timer?.cancel()
        timer?.purge()
        timer = null
        onClickListener = null
        onReadyListener = null
    }

    /**
     * Cancels again in case startCountdownTimer ran after onDestroyView.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    /**
     * The button that start() passes to the listener is ignored by the lambda.
     */
    fun setOnDoneClickListener(onClick: () -> Unit) {
        this.onClickListener = View.OnClickListener { onClick() }
    }

    private var durationOnShow: Long = 0
}
