/*
 * Shows a confirmation page for an OCR result passed in the launching intent, with a header, a
 * scrolling result list and a done button. onCreate reads the result and settings from intent
 * extras, starts a TimeoutWatcher on OcrResultViewModel and builds the list adapter. The view
 * model's displayedText then drives the countdown text and whether the button and scrolling stay
 * enabled. Scrolling swaps the header between expanded and collapsed scenes and rebinds it.
 * Pressing done records tracking actions, optionally confirms the result, and finishes with the
 * result as the activity's result.
 */
package com.solsato.lib.ocr.ui.page.result

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Scene
import androidx.transition.TransitionInflater
import com.solsato.common.AuthmeEventTracker
import com.solsato.common.event.AuthmeEventTrackManager
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.R
import com.solsato.lib.ocr.ui.extension.DurationFormatter
import com.solsato.lib.ui.common.BaseCameraActivity
import com.solsato.lib.ui.common.CommonViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * OCR 結果確認頁面。
 */
internal class OCRResultActivity : BaseCameraActivity() {

    /**
     * Without this extra the deadline is the moment of first access, so the countdown starts at
     * zero.
     */
    private val endTime by lazy { intent.getLongExtra("R_T", System.currentTimeMillis()) }
    /**
     * A missing extra, or one that is not a ScanType, falls back to TWN_IDCard.
     */
    private val scanType by lazy { intent.getSerializableExtra("R_V_S_T") as? ScanType ?: ScanType.TWN_IDCard }
    /**
     * Defaults to true, so confirm() runs on done unless the extra turns it off.
     */
    private val isConfirmRequired by lazy { intent.getBooleanExtra("R_N_C", true) }
    /**
     * Passed to the adapter as its isReviewEnabled argument.
     */
    private val isReviewEnabled by lazy { intent.getBooleanExtra("R_R_E", true) }

    private val ocrResult by lazy { intent.getParcelableExtra<OCRResult>("DATA_RESULT")!! }
    /**
     * May be null, in which case the adapter gets no footer bitmap and no key labels.
     */
    private val pluginResult by lazy { intent.getParcelableExtra<PluginResult>("R_P_R") }

    private val headerContainer by lazy { findViewById<ViewGroup>(R.id.frame_ocr_result_header) }
    private val resultList by lazy { findViewById<RecyclerView>(R.id.recycler_ocr_result) }
    private val doneButton by lazy { findViewById<AppCompatButton>(R.id.btn_ocr_done) }

    /**
     * Both scenes render into headerContainer, so switching replaces the header's child views.
     */
    private val expandScene by lazy { Scene.getSceneForLayout(headerContainer, R.layout.view_ocr_result_header_expand, this) }
    private val collapseScene by lazy { Scene.getSceneForLayout(headerContainer, R.layout.view_ocr_result_header_collapse, this) }

    private val layoutManager by lazy { OCRResultLinearLayoutManager(this@OCRResultActivity) }

    private val resultViewModel by viewModels<OcrResultViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orc_result)

        if (intent.getParcelableExtra<OCRResult>("DATA_RESULT") == null) {
            returnError(AuthMeResult.OCRFailed)
            return
        }

        // The tracking event comes from the intent's scan type, while bindHeader titles the card
        // from ocrResult.type, so the two can disagree. Types without their own event use TWID.
        val event = when (scanType) {
            ScanType.TWN_IDCard -> AuthmeEventTracker.Event.TWID
            ScanType.TWN_HealthCard -> AuthmeEventTracker.Event.TWHealthCard
            ScanType.TWN_DriverLicense -> AuthmeEventTracker.Event.TWDriverLicense
            ScanType.TWN_ResidentCard -> AuthmeEventTracker.Event.ResidencePermit
            ScanType.Passport -> AuthmeEventTracker.Event.Passport
            ScanType.JPN_ResidentCard -> AuthmeEventTracker.Event.TWID
            ScanType.JPN_DriverLicense -> AuthmeEventTracker.Event.TWID
            else -> AuthmeEventTracker.Event.TWID
        }

        AuthmeEventTrackManager.apply {
            setCurrentEvent(event)
            setCurrentView(AuthmeEventTracker.View.Confirm)
            trackAction(AuthmeEventTracker.Action.Show)
        }

        // 記錄頁面開始時間與倒數截止時間，並啟動倒數
        val deadline = endTime
        // startTime is later subtracted from the click time to report how long the page was shown
        // before Confirm.
        resultViewModel.startTime = System.currentTimeMillis()
        resultViewModel.endTime = deadline
        // Runs in the view model's scope on IO, so it is cancelled when the view model is cleared,
        // not when this activity stops.
        resultViewModel.viewModelScope.launch(Dispatchers.IO) { TimeoutWatcher(resultViewModel).run() }
        bindHeader()

        resultList.apply {
            adapter = OCRResultAdapter(
                ocrResult = ocrResult,
                isReviewEnabled = isReviewEnabled,
                footerBitmap = try {
                    // A malformed Base64 string throws and is caught below; bytes BitmapFactory
                    // cannot decode give null. Either way the adapter gets no footer image.
                    pluginResult?.photoBitmapBase64?.let { photoBase64 ->
                        val byteArray = Base64.decode(photoBase64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                    }
                } catch (e: Exception) {
                    null
                },
                keyLabels = pluginResult?.templateMap
            )

            layoutManager = this@OCRResultActivity.layoutManager

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Only a positive dy collapses the header; zero and negative deltas both
                    // expand it.
                    if (dy > 0) {
                        switchHeaderScene(R.transition.collapse_anim, collapseScene)
                    } else {
                        switchHeaderScene(R.transition.expand_anim, expandScene)
                    }

                    // The scene switch inflates fresh header views, so the title and countdown
                    // must be set again on them.
                    bindHeader()
                }
            })
        }

        resultViewModel.displayedText.observe(this) { countdownText ->
            doneButton.apply {
                // Comparing with false means a null isTimeout disables the button, the same as a
                // timeout.
                isEnabled = resultViewModel.isTimeout.value == false
            }

            with(layoutManager) {
                verticalScrollEnabled = resultViewModel.isTimeout.value == false
            }

            // Once the countdown has stopped, the button and scrolling states are still updated,
            // but the shown time is left as it is.
            if (resultViewModel.isCountdownStopped) return@observe

            // The view is looked up each time because a scene switch replaces it.
            headerContainer
                .findViewById<AppCompatTextView>(R.id.txt_ocr_result_time_countdown)
                .text = countdownText
        }
    }

    private fun switchHeaderScene(anim: Int, scene: Scene) {
        // After the countdown stops, the header stays in whichever scene it is in.
        if (resultViewModel.isCountdownStopped) return

        // Each switch launches its own LoadingFlagResetter run before the transition starts.
        resultViewModel.viewModelScope.launch(Dispatchers.IO) { LoadingFlagResetter(resultViewModel).run() }

        TransitionInflater.from(this@OCRResultActivity)
            .inflateTransitionManager(anim, headerContainer)
            ?.transitionTo(scene)
    }

    private fun bindHeader() {
        headerContainer.findViewById<AppCompatTextView>(R.id.txt_ocr_result_card_title).setText(
            resources.getStringArray(R.array.card_type)[when (ocrResult.type) {
                ScanType.TWN_DriverLicense, ScanType.JPN_DriverLicense -> 2
                ScanType.TWN_HealthCard -> 1
                ScanType.TWN_ResidentCard, ScanType.JPN_ResidentCard -> 4
                ScanType.Passport -> 3
                else -> 0
            }]
        )

        val countdownTimeText = headerContainer.findViewById<AppCompatTextView>(R.id.txt_ocr_result_time_countdown)
        val countdownDescText = headerContainer.findViewById<AppCompatTextView>(R.id.txt_ocr_result_time_countdown_desc)
        val countdownNoticeText = headerContainer.findViewById<AppCompatTextView>(R.id.txt_ocr_result_time_countdown_label)

        // A null isEnabled counts as disabled and hides all three countdown views.
        if (AuthMe.uiOption.resultPageCountdownData.isEnabled != true) {
            countdownTimeText.visibility = View.GONE
            countdownDescText.visibility = View.GONE
            countdownNoticeText.visibility = View.GONE
        } else {
            countdownTimeText.visibility = View.VISIBLE
            countdownDescText.visibility = View.VISIBLE
            countdownNoticeText.visibility = View.VISIBLE
        }

        // The remaining time is clamped at zero; with endTime 1500 ms in the past the difference
        // is -1500, so 0 is formatted.
        countdownTimeText.text = DurationFormatter.formatDuration(
            (resultViewModel.endTime - System.currentTimeMillis()).let {
                if (it <= 0) 0L else it
            }
        )
    }

    /**
     * Gives the base camera activity the same view model instance used here.
     */
    override val viewModel: CommonViewModel get() = resultViewModel

    override fun onStart() {
        super.onStart()

        // The listener is set on each onStart, replacing any earlier one.
        doneButton.setOnClickListener {
            AuthmeEventTrackManager.trackAction(
                AuthmeEventTracker.Action.Confirm,
                System.currentTimeMillis() - resultViewModel.startTime
            )
            AuthmeEventTrackManager.trackAction(
                AuthmeEventTracker.Action.Complete
            )

            // Tied to lifecycleScope, so a confirmation still running is cancelled if the activity
            // is destroyed.
            lifecycleScope.launch(Dispatchers.IO) {
                // confirm() runs on the IO dispatcher. Setting the result and finishing go back to
                // Main; a confirmation that fails returns OCRFailed.
                if (isConfirmRequired && runCatching { ocrResult.confirm() }.isFailure) {
                    withContext(Dispatchers.Main) { returnError(AuthMeResult.OCRFailed) }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    setAuthmeResult(
                        Activity.RESULT_OK,
                        Intent().apply {
                            putExtra("VALUE_RESULT_DATA", ocrResult)
                            // requestCode is passed back alongside the result so the receiver can
                            // match it to its request.
                            putExtra("request_code", requestCode)
                        }
                    )

                    finish()
                }
            }
        }
    }
}
