/*
 * Robolectric tests for the scan screen: the licence gate in OCRActivity, the view model that runs
 * steps through OCRFlowImpl, the retry dialog, and the layouts the screen code looks views up in.
 * Most tests make an OCRViewModel over a ScanFrames.Feed in place of the camera and start its
 * steps with initSteps. They then feed frames from an IO coroutine while idling the main looper
 * until a predicate holds, and check server effects by counting StandIn.server requests by path.
 * setUp signs in, initialises AuthMe and resets the server's scan expiry and capture timeout
 * before each test, because some tests change them. The remaining tests show UploadFailedDialog on
 * a bare host or inflate activity_ocr and its lottie scan lines.
 */
package com.solsato.lib.ocr.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.model.KeyPath
import com.solsato.lib.AuthMe
import com.solsato.lib.StandIn
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.PluginResult
import com.solsato.lib.ocr.Frames
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRFlowImpl
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import com.solsato.lib.ocr.step_flow.PassportNFCFlow
import com.solsato.lib.ocr.step_flow.TWNIDCardFrontFlow
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.extension.OcrLaunchOptions
import com.solsato.lib.ocr.ui.extension.startOcr
import com.solsato.lib.ocr.ui.page.ocr.OCRActivity
import com.solsato.lib.ocr.ui.page.ocr.OCRViewModel
import com.solsato.lib.ocr.ui.page.ocr.UploadFailedDialog
import com.solsato.lib.ocr.ui.view.OCRCardScopeView
import com.solsato.lib.ocr.ui.view.OCRView
import com.solsato.lib.ui.AuthmeUI
import com.solsato.lib.ui.view.ConicGradientProgressBar
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.solsato.lib.ui.R as UiR

/** J14 the scan screen: its licence gate, and behind it the view model running the steps through OCRFlowImpl. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class OcrScanJobTest {
    /**
     * The application context, used by AuthMe.init and to load the lottie raw resources.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = StandIn.server
    /**
     * The single frame source that every view model in a test reads from. Its running flag tells
     * whether a step is currently consuming frames.
     */
    private val analyzer = ScanFrames.Feed()

    @Before
    fun setUp() {
        StandIn.signIn()
        AuthMe.init(context)
        // Reset every time, because timeoutAndCancelEndTheStep lowers it to 2.
        server.scanExpiresIn = 600
        // Reset every time, because the manual-capture test sets it to 1.
        server.captureTimeout = null
    }

    /**
     * Idles the main looper and checks until() every 20 ms. It returns false once the time runs
     * out, and callers wrap it in assertTrue.
     */
    private fun idle(seconds: Int = 20, until: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Shows the frame to the analyzer, as the camera does, until [until] holds. */
    private fun show(frame: android.graphics.Bitmap, until: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // Each pass starts one show on an IO thread and waits up to a second for the
            // predicate. An unfinished show is then cancelled before the next one starts, so shows
            // never pile up.
            val shown = GlobalScope.launch(Dispatchers.IO) { analyzer.show(frame) }
            if (idle(1) { until() }) return true
            shown.cancel()
        }
        return false
    }

    /** A view model as the scan screen makes it, with its steps started. */
    private fun scan(type: ScanType, vararg steps: OCRStepType): OCRViewModel {
        // scanType is set before the steps start, because steps are built for the given type.
        val model = OCRViewModel(OCRFlowImpl(analyzer, OCRFrameworkMode.Online)).apply { scanType = type }
        // Each step is marked true and the second argument is false. The view model's own scope
        // runs it, as the screen would.
        model.viewModelScope.launch { model.initSteps(steps.map { OCRStep(it, true) }, false) }
        // Returns only once the first step is current and the analyzer is consuming frames. Frames
        // shown before that point would be ignored.
        assertTrue(idle { model.currentStepFlow.value != null && analyzer.running })
        return model
    }

    /** A passport's machine-readable zone, its check digits right. */
    private val HANSEN = "P<NORHANSEN<<KARI<<<<<<<<<<<<<<<<<<<<<<<<<<<\nRT44177029NOR8803159F3109225<<<<<<<<<<<<<<00"

    /**
     * Counts every request the server has seen, so callers take a baseline before the part they
     * check.
     */
    private fun uploads(path: String) = server.requests.count { it.path.endsWith(path) }

    @Test
    fun scanScreenReturnsUnInitializedToTheHost() {
        // The theme is set before setup so the host can build its AppCompat views.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(UiR.style.Theme_Solsato_NoActionBar) }.setup().get()
        // 21 is the request code, which is asserted to come back from the scan screen.
        AuthmeUI.startOcr(host, OcrLaunchOptions.Builder(21).ocrStepList(listOf(OCRStep(OCRStepType.TWN_IDCard_Front, true))).build())
        // Takes the intent startOcr launched for a result and replays it into a real OCRActivity.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(OCRActivity::class.java.name, started.intent.component?.className)
        // the screen finishes in onCreate, so none of its later lifecycle steps run
        val screen = Robolectric.buildActivity(OCRActivity::class.java, started.intent).create().get()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertSame(AuthMeResult.UnInitialized, AuthMe.getAuthMeResult(shadowOf(screen).resultIntent))
        // Even the early refusal echoes the host's request code.
        assertEquals(21, shadowOf(screen).resultIntent.getIntExtra("request_code", 0))
    }

    @Test
    fun viewModelRunsACardsStepsToTheResult() {
        val model = scan(ScanType.TWN_IDCard, OCRStepType.TWN_IDCard_Front, OCRStepType.TWN_IDCard_Back)
        // Baseline, so the check below counts only the back side's document.
        val docs = uploads("/init-scan-doc")

        assertTrue(show(ScanFrames.card(mapOf("fullName" to "Lin Mei", "idNumber" to "A123456789"))) { model.engineResult.value != null })
        // The frame was recognised on the device, so its result is used directly.
        assertTrue(model.useEngineResult == true)
        model.viewModelScope.launch { model.processCardOcr() }
        // the front is finished and the back is set up
        assertTrue(idle { model.currentStepFlow.value?.cardType == Card.OCRRequestType.TWN_IDCard_Back && analyzer.running })
        // Moving to the back opened exactly one new scan document.
        assertEquals(docs + 1, uploads("/init-scan-doc"))

        assertTrue(show(ScanFrames.card(mapOf("address" to "1 Harbour Road"))) { model.engineResult.value != null })
        model.viewModelScope.launch { model.processCardOcr() }
        assertTrue(idle { model.finished.value != null })

        val result = model.finished.value as OCRResult
        assertEquals(ScanType.TWN_IDCard, result.type)
        // The final data merges the fields of the front and the back.
        assertEquals(mapOf("fullName" to "Lin Mei", "idNumber" to "A123456789", "address" to "1 Harbour Road"), result.data)
        assertEquals(model.flow.scanId, result.scanId)
        assertEquals(2, uploads("/recognize-base64"))
        assertEquals(2, uploads("/finish-scan-doc"))
        // Each step keeps only the fields of its own finished document.
        assertEquals(listOf("fullName", "idNumber"), model.flow.stepFlows[0].finishScanDocList.map { it.name })
        assertEquals(listOf("address"), model.flow.stepFlows[1].finishScanDocList.map { it.name })
        // At least one frame upload per side, and possibly more.
        assertTrue(uploads("/upload-frame-base64") >= 2)
        // Processing has cleared by the time the result is published.
        assertFalse(model.isProcessing.value)
    }

    @Test
    fun aRecognitionWithoutAnswerOffersARetry() {
        val model = scan(ScanType.TWN_HealthCard, OCRStepType.TWN_HealthCard_Front)
        assertTrue(show(ScanFrames.card(mapOf("fullName" to "Chen Yu"))) { model.engineResult.value != null })
        server.revokeTokens()                                    // the server answers 401, so no details come back
        model.viewModelScope.launch { model.processCardOcr() }
        // The failure is reported through the error flag, and no pass result is set.
        assertTrue(idle { model._isRecognizeError.value })
        assertNull(model.passResult.value)

        // the dialog the screen shows: retry recognizes again, close cancels
        val host = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(UiR.style.Theme_Solsato_NoActionBar) }.setup().get()
        var retried = 0
        var dismissed = 0
        // A new dialog is shown for each button, so each callback is triggered exactly once.
        for (button in listOf(R.id.btn_retry, R.id.btn_dismiss)) {
            val dialog = UploadFailedDialog(onRetry = { retried++ }, onDismiss = { dismissed++ })
            dialog.show(host.supportFragmentManager, "UploadFailedDialog")
            // Waits until the dialog window is showing, because its buttons cannot be found before
            // that.
            idle { dialog.dialog?.isShowing == true }
            dialog.dialog!!.findViewById<View>(button).performClick()
        }
        assertEquals(1 to 1, retried to dismissed)

        // A fresh token replaces the revoked one, so the retry can succeed.
        AuthMe.refreshToken(server.issueToken())
        // The error flag is cleared by hand first, as the screen would do before retrying.
        model._isRecognizeError.value = false
        model.viewModelScope.launch { model.processCardOcr() }
        assertTrue(idle { model.finished.value != null })
        assertEquals(mapOf("fullName" to "Chen Yu"), (model.finished.value as OCRResult).data)
        // A successful retry leaves the error flag false.
        assertFalse(model._isRecognizeError.value)
    }

    @Test
    fun theRetryDialogRecreatedWithItsScreenCloses() {
        // A plain FragmentActivity, with no theme set.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        UploadFailedDialog(onRetry = {}, onDismiss = {}).show(host.get().supportFragmentManager, "UploadFailedDialog")
        assertTrue(idle { host.get().supportFragmentManager.findFragmentByTag("UploadFailedDialog") != null })
        host.recreate()                                         // a rotation while the dialog is shown
        // After recreation the dialog is gone, not restored with its screen.
        assertTrue(idle { host.get().supportFragmentManager.findFragmentByTag("UploadFailedDialog") == null })
    }

    @Test
    fun aHintImageThatCannotBeDrawnLeavesItsFrameEmpty() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(UiR.style.Theme_Solsato_NoActionBar) }.setup().get()
        // Only the OCRView is needed, so the inflated layout is never attached to an activity.
        val ocrView = LayoutInflater.from(host).inflate(R.layout.activity_ocr, null).findViewById<OCRView>(R.id.ocrView)
        // An SVG whose root has no width or height, encoded as base64 the way the hint methods
        // take it.
        val noSize = Base64.encodeToString("<svg xmlns=\"http://www.w3.org/2000/svg\"><rect width=\"9\" height=\"9\"/></svg>".toByteArray(), Base64.DEFAULT)
        // Each content is passed to both the guide card and the thickness frame. The second
        // content is not valid base64 SVG.
        for (content in listOf(noSize, "abcde")) {
            ocrView.showSvgInGuideCard(content, "#FFFFFF", 1f)
            ocrView.showSvgInThicknessFrame(content, "#FFFFFF", 1f)
        }
        // Neither content added a view to the guide card frame.
        assertEquals(0, ocrView.frameGuideCard.childCount)
    }

    @Test
    fun manualCaptureAfterTheCaptureTimeoutRecognizesTheFrameOnScreen() {
        // A capture timeout of 1 makes manual capture become available almost at once.
        server.captureTimeout = 1
        val model = scan(ScanType.TWN_HealthCard, OCRStepType.TWN_HealthCard_Front)
        var manual = false
        // Collects the flow into manual, which the show loop below polls.
        model.viewModelScope.launch { model.flow.isManualCaptureEnabled().collect { manual = it } }
        // a card the engine cannot find, with its fields readable by the server
        assertTrue(show(ScanFrames.card(mapOf("documentNumber" to "0000123"), small = true)) { manual })
        assertNull(model.engineResult.value)
        assertFalse(model.useEngineResult == true)
        val step = model.flow.currentStep as BaseOCRStepFlow
        // Baseline, so the check below sees uploads caused by the manual capture.
        val manualUploads = uploads("/upload-frame-base64")
        // Both calls run in one coroutine, so the capture finishes before the default result is
        // processed.
        model.viewModelScope.launch { step.handleCapture(); model.processDefaultResult() }
        assertTrue(idle { model.finished.value != null })
        assertEquals(mapOf("documentNumber" to "0000123"), (model.finished.value as OCRResult).data)
        assertTrue(uploads("/upload-frame-base64") > manualUploads)
    }

    @Test
    fun pluginResultsContinueToTheNextStepOrFinishTheScan() {
        val model = scan(ScanType.TWN_IDCard, OCRStepType.TWN_IDCard_Front, OCRStepType.TWN_IDCard_Back)
        assertTrue(show(ScanFrames.card(mapOf("fullName" to "Wu Ping"))) { model.engineResult.value != null })
        model.viewModelScope.launch { model.processCardOcr() }
        // cardType and OCRStepType are different types, so they are compared by name.
        assertTrue(idle { model.currentStepFlow.value?.cardType?.name == OCRStepType.TWN_IDCard_Back.name && analyzer.running })

        // a plugin's result on the last step finishes the document with its fields and ends the scan
        val plugin = PluginResult(mapOf("documentNumber" to "N-77"), "", emptyMap())
        model.viewModelScope.launch { model.processPluginResult(plugin) }
        assertTrue(idle { model.finished.value != null })
        // The finished value is this same plugin object.
        assertSame(plugin, model.finished.value)
        // The plugin's field is also written into the back step's finished document.
        assertTrue(model.flow.stepFlows[1].finishScanDocList.any { it.name == "documentNumber" && it.value == "N-77" })
    }

    @Test
    fun theThicknessCheckMovesOnToTheNextSideAndEachDocumentIsFinishedOnce() {
        // Three steps: front, thickness, back. Only front and back read fields.
        val model = scan(ScanType.JPN_IDCard, OCRStepType.JPN_MyNumberCard_Front, OCRStepType.JPN_MyNumberCard_Thickness, OCRStepType.JPN_MyNumberCard_Back)
        assertTrue(show(ScanFrames.card(mapOf("fullName" to "Sato Aoi", "dateOfBirth" to "1990-01-02"))) { model.engineResult.value != null })
        model.viewModelScope.launch { model.processCardOcr() }
        assertTrue(idle { model.currentStepFlow.value?.cardType == Card.OCRRequestType.JPN_IDCard_Thickness && analyzer.running })
        // the card's edge passes the thickness step, which finishes its document itself
        val finishes = uploads("/finish-scan-doc")
        // Waits for exactly one more finish-scan-doc, sent by the thickness step itself.
        assertTrue(show(Frames.card(Frames.THICKNESS, edge = 1f)) { uploads("/finish-scan-doc") == finishes + 1 })
        // the scan screen's Done on a thickness step
        model.viewModelScope.launch { model.processPluginResult(PluginResult(hashMapOf("thickness" to "thickness"), "", emptyMap())) }
        assertTrue(idle { model.currentStepFlow.value?.cardType == Card.OCRRequestType.JPN_IDCard_Back && analyzer.running })
        // Moving past thickness does not end the scan.
        assertNull(model.finished.value)

        assertTrue(show(ScanFrames.card(mapOf("address" to "1-1 Chiyoda"))) { model.engineResult.value != null })
        model.viewModelScope.launch { model.processCardOcr() }
        assertTrue(idle { model.finished.value != null })
        // the result page lists the fields of every step's document: each once
        assertEquals(finishes + 2, uploads("/finish-scan-doc"))
        // The thickness step's document adds no field names, so the front and back fields each
        // appear only once.
        assertEquals(listOf("fullName", "dateOfBirth", "address"), model.flow.stepFlows.flatMap { step -> step.finishScanDocList.map { it.name } })
    }

    @Test
    fun aPassportsZoneReachesItsNfcStepWithFullDates() {
        val model = scan(ScanType.Passport, OCRStepType.Passport_Front, OCRStepType.Passport_NFC)
        // null fields with text gives a frame that carries only the machine-readable zone.
        assertTrue(show(ScanFrames.card(null, text = HANSEN)) { model.engineResult.value != null })
        // what the screen's nextFlow does with an MRZ pass (part of its map)
        val field = (model.engineResult.value as EngineServiceResult.MRZ).result.info
        val map = mapOf("surname" to field.surname, "documentNumber" to field.documentNumber, "birthDate" to field.birthDate, "expiryDate" to field.expiryDate)
        model.buildResult(map, field, null, false)
        // A null plugin result moves the flow on from the front step without adding fields.
        model.viewModelScope.launch { model.processPluginResult(null) }
        assertTrue(idle { model.currentStepFlow.value is PassportNFCFlow })
        // the map StepFlowCollector hands the NFC step
        assertEquals(
            mapOf("surname" to "HANSEN", "documentNumber" to "RT4417702", "birthDate" to "1988-03-15", "expiryDate" to "2031-09-22"),
            model.resultFlow.value?.ocrResult?.data
        )
    }

    @Test
    fun aMisreadZoneLeavesThePassportStepReading() {
        val model = scan(ScanType.Passport, OCRStepType.Passport_Front, OCRStepType.Passport_NFC)
        val misread = HANSEN.replace("RT44177029", "RT44177020")     // the document number's check digit off by one
        // Waits until the second member of resultState is true, while no engine result has been
        // set.
        assertTrue(show(ScanFrames.card(null, text = misread)) { model.resultState.value.second })
        assertNull(model.engineResult.value)
        // The same step then still accepts the correct zone.
        assertTrue(show(ScanFrames.card(null, text = HANSEN)) { model.engineResult.value != null })
    }

    @Test
    fun theAntiFraudPassGoesOnToTheFrontSide() {
        val model = scan(ScanType.TWN_IDCard, OCRStepType.TWN_IDCard_AntiFraud, OCRStepType.TWN_IDCard_Front, OCRStepType.TWN_IDCard_Back)
        // The anti-fraud step is current first, in the order the steps were given.
        assertTrue(model.currentStepFlow.value is AntiFraudFlow)
        // A card frame with no fields is enough to pass the anti-fraud step.
        assertTrue(show(ScanFrames.card(null)) { model.currentStepFlow.value is TWNIDCardFrontFlow })
        // The front side is ready once the analyzer is consuming frames again.
        assertTrue(idle { analyzer.running })
    }

    @Test
    fun timeoutAndCancelEndTheStep() {
        // The scan expires after 2 seconds. The looper is then advanced by 3.
        server.scanExpiresIn = 2
        val model = scan(ScanType.TWN_HealthCard, OCRStepType.TWN_HealthCard_Front)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))        // the session's clock runs on the main looper
        // isTimeout is compared with true because the flow's value may be null.
        assertTrue(idle { model.isTimeout.value == true })
        assertFalse(analyzer.running)                           // the step was stopped; the screen then returns OCRTimeout

        var canceled = false
        // The callback sets canceled, which the idle loop below waits for.
        model.viewModelScope.launch { model.cancelStep { canceled = true } }
        assertTrue(idle { canceled })                            // the screen returns OCR_Canceled here
        // Cancelling leaves the flow on a step that reports itself as last.
        assertTrue(model.flow.currentStep.isLast)
    }

    @Test
    fun scanLayoutsHoldEveryViewTheCodeLooksUp() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(UiR.style.Theme_Solsato_NoActionBar) }.setup().get()
        val root = LayoutInflater.from(host).inflate(R.layout.activity_ocr, null)
        // Finds the view under `under` and asserts its type, naming the resource entry in the
        // failure message. The cast is unchecked, so the assertion is the real type check.
        fun <T : View> has(id: Int, type: Class<T>, under: View = root): T =
            under.findViewById<View>(id).also { assertTrue("${host.resources.getResourceEntryName(id)}: $it", type.isInstance(it)) } as T
        val ocrView = has(R.id.ocrView, OCRView::class.java)
        has(R.id.waterMarkView, ImageView::class.java)
        has(R.id.previewView, PreviewView::class.java)
        // Both loading views must contain the text view and the progress bar.
        for (loading in listOf(has(R.id.view_init_loading, View::class.java), has(UiR.id.view_loading, View::class.java))) {
            has(UiR.id.txt_loading, AppCompatTextView::class.java, loading)
            has(UiR.id.conic_progress_bar, ConicGradientProgressBar::class.java, loading)
        }
        val popup = has(UiR.id.view_popup, View::class.java)
        has(UiR.id.txt_popup_dialog_title, TextView::class.java, popup)
        has(UiR.id.txt_popup_dialog_desc, TextView::class.java, popup)
        has(UiR.id.btn_popup_confirm, AppCompatButton::class.java, popup)
        // popup_view must be a ConstraintLayout, and its parent must be one too.
        assertTrue(has(UiR.id.popup_view, ConstraintLayout::class.java).parent is ConstraintLayout)
        has(UiR.id.view_snackbar, View::class.java)
        has(UiR.id.view_token_alert, View::class.java)

        // view_ocr, inside OCRView: the views it casts, those placed through ConstraintLayout params in a ConstraintLayout
        for ((id, type) in listOf(
            R.id.frame_guide_card to FrameLayout::class.java, R.id.frame_guide_card_reference to View::class.java,
            R.id.thickness_frame to FrameLayout::class.java, R.id.lottie_ocr_scan to LottieAnimationView::class.java,
            R.id.txt_ocr_hint_desc to AppCompatTextView::class.java, R.id.txt_ocr_tips to AppCompatTextView::class.java,
            R.id.ll_ocr_success to LinearLayout::class.java, R.id.img_ocr_success_icon to AppCompatImageView::class.java,
            R.id.img_ocr_result to AppCompatImageView::class.java, R.id.img_ocr_guide_card to ImageView::class.java,
            R.id.btn_close to AppCompatImageButton::class.java, R.id.container_rotate_indicator to LinearLayout::class.java,
            R.id.img_rotate_direction_left to AppCompatImageView::class.java, R.id.img_rotate_direction_right to AppCompatImageView::class.java,
            R.id.txt_rotate_hint to AppCompatTextView::class.java, R.id.txt_ocr_statement to AppCompatTextView::class.java,
            R.id.btn_ocr_redo to AppCompatButton::class.java, R.id.btn_ocr_done to AppCompatButton::class.java,
            R.id.container_ocr_result_option to View::class.java, R.id.container_ocr_card to FrameLayout::class.java,
            R.id.container_ocr_result_bottom_sheet to ConstraintLayout::class.java,
            R.id.txt_ocr_result_option_title to AppCompatTextView::class.java, R.id.v_ocr_scope to OCRCardScopeView::class.java,
            R.id.ocr_camera_btn to AppCompatImageView::class.java,
        )) has(id, type, ocrView)
        // These views must have ConstraintLayout params, so they sit directly in a
        // ConstraintLayout.
        for (id in listOf(R.id.frame_guide_card, R.id.lottie_ocr_scan, R.id.frame_guide_card_reference, R.id.txt_ocr_tips,
            R.id.txt_ocr_hint_desc, R.id.container_ocr_card, R.id.container_ocr_result_bottom_sheet)) {
            assertTrue(ocrView.findViewById<View>(id).layoutParams is ConstraintLayout.LayoutParams)
        }
        // The success icon's background must be a GradientDrawable.
        assertTrue(ocrView.findViewById<View>(R.id.img_ocr_success_icon).background is android.graphics.drawable.GradientDrawable)
        val thicknessGuide = LayoutInflater.from(host).inflate(R.layout.frame_guide_card_layout, null)
        // In this layout the same id frame_guide_card is an AppCompatImageView, not the
        // FrameLayout used in view_ocr.
        has(R.id.frame_guide_card, AppCompatImageView::class.java, thicknessGuide)

        // the scan lines hold the layers the view recolours
        for (raw in listOf(R.raw.scan_line_tw_id_v5, R.raw.scan_line_tw_health_v4, R.raw.scan_line_tw_license_v4, R.raw.scan_line_passport_v4)) {
            // Loads each composition synchronously. The !! fails the test if a resource cannot be
            // parsed.
            val drawable = LottieDrawable().apply { composition = LottieCompositionFactory.fromRawResSync(context, raw).value!! }
            for (layer in listOf("Shape Layer 1", "Shape Layer 2", "Shape Layer 3")) {
                // "**" matches the layer and everything below it. An empty list means the layer is
                // missing from that scan line.
                assertTrue(drawable.resolveKeyPath(KeyPath("Pre-comp 1", layer, "**")).isNotEmpty())
            }
        }
    }
}
