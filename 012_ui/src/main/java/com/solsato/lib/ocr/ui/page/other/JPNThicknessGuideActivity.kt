/*
 * Shows a thickness guide screen with a close button and a next-step button, and tells the caller
 * which one was used. onResume logs a Show event and stamps startTime. Each button then logs its
 * action with the milliseconds elapsed since that stamp, sets a result code defined on OCRActivity
 * and finishes. Closing returns GUIDE_BACK and continuing returns NOTHING_BACK.
 */
package com.solsato.lib.ocr.ui.page.other

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.lib.ocr.ui.R
import com.solsato.lib.ocr.ui.page.ocr.OCRActivity
import com.solsato.lib.ui.common.AuthmeActivityBase
import com.solsato.lib.utils.UIOptionUtils

class JPNThicknessGuideActivity : AuthmeActivityBase() {
    private val nextStepButton: AppCompatButton by lazy {
        findViewById(R.id.btn_thickness_guide_next_step)
    }

    private val closeButton: AppCompatImageButton by lazy {
        findViewById(R.id.img_thickness_close)
    }

    private val titleView: AppCompatTextView by lazy {
        findViewById(R.id.txt_thickness_action_bar_title)
    }

    /**
     * Set in onResume, so durations count from the latest time the screen came to the front. It
     * stays 0 until the first onResume.
     */
    private var startTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_jpnthickness_guide)
        UIOptionUtils.setNonEkycCloseButton(closeButton)
        UIOptionUtils.setHeaderTitle(titleView)

        closeButton.setOnClickListener { onCloseClicked(it) }

        nextStepButton.setOnClickListener { onStartClicked(it) }
    }

    private fun onCloseClicked(view: View) {
        AuthmeEventTrackManager.trackAction(
            AuthmeEventTracker.Action.BtnClose,
            System.currentTimeMillis() - startTime
        )
        setAuthmeResult(OCRActivity.GUIDE_BACK)
        finish()
    }

    private fun onStartClicked(view: View) {
        AuthmeEventTrackManager.trackAction(
            AuthmeEventTracker.Action.BtnStart,
            System.currentTimeMillis() - startTime
        )
        setAuthmeResult(OCRActivity.NOTHING_BACK)
        finish()
    }

    override fun onResume() {
        super.onResume()
        AuthmeEventTrackManager.trackAction(AuthmeEventTracker.Action.Show)
        // Stamped after the Show event is logged. For example, a tap 3000 ms after resume logs a
        // duration of 3000.
        startTime = System.currentTimeMillis()
    }

}
