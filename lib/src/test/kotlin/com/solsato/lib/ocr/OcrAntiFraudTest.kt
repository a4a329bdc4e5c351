/*
 * Exercises the anti-fraud OCR step and the anti-spoofing plugin pieces against StandInServer. The
 * flow tests build an online OCRFlowImpl, set the anti-fraud and back steps, call initScan, and
 * then collect uxPhase and runStep. Meanwhile feedWhile pushes synthetic Frames through the
 * FrameFeed: empty frames until alignment, then card frames until the run ends or the flip phase
 * comes. The other tests call AntiSpoofingUseCase, CardRotateUseCase and OCRGuideFlipDialog
 * directly, with fixed frames, outline points and UI options.
 */
package com.solsato.lib.ocr

import android.graphics.PointF
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.model.network.FraudAnimationLoadingPageData
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepStatus
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.plugin.antispoofing.AntiSpoofingDetection
import com.solsato.lib.ocr.plugin.antispoofing.AntiSpoofingUseCase
import com.solsato.lib.ocr.plugin.antispoofing.CardRotateUseCase
import com.solsato.lib.ocr.plugin.antispoofing.OCRGuideFlipDialog
import com.solsato.lib.ocr.plugin.antispoofing.R
import com.solsato.lib.ocr.plugin.antispoofing.RotateType
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.UxPhase
import com.solsato.lib.ocr.step_flow.AnimationState
import java.time.Duration
import com.solsato.lib.ocr.utils.ICardScopeViewInfo
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16: the anti-fraud step and the part-010 plugin pieces a host hands to OCRFactory.preparePlugin. */
@RunWith(RobolectricTestRunner::class)
class OcrAntiFraudTest {

    /**
     * The server is built with the test instance, so each test starts a new one, and tearDown
     * stops it.
     */
    private val server = StandInServer().start()
    /**
     * One feed is shared by the flow, which collects its bitmapFlow, and by feedWhile, which emits
     * into it.
     */
    private val feed = FrameFeed()

    @Before
    fun setUp() {
        // fullFrames turns on isUploadFullFrameEnabled; the first test counts the
        // upload-frame-base64 calls this produces.
        signIn(server, fullFrames = true)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun `the anti-fraud step walks its phases over the frames to a pass`() = runBlocking {
        val flow = onlineFlow(feed)
        // The anti-fraud step is listed first, so after initScan the current step is that one,
        // which the cast below relies on.
        flow.setSteps(listOf(OCRStep(OCRStepType.TWN_IDCard_AntiFraud, false), OCRStep(OCRStepType.TWN_IDCard_Back, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        val step = flow.stepFlow.value as AntiFraudFlow
        val phases = mutableListOf<UxPhase>()
        // The watcher is launched before the run so that P0_PRE is recorded. A StateFlow can skip
        // or repeat values for a slow collector, hence distinct() at the end.
        val watch = launch { step.uxPhase.collect { phases += it } }
        val results = mutableListOf<EngineServiceResult.AntiFraud>()
        // Every result of this step must be AntiFraud; any other type throws ClassCastException
        // and fails the run.
        val run = launch { flow.runStep().collect { results += it as EngineServiceResult.AntiFraud } }
        // This is called only after both collectors are launched.
        step.enableAnimationStates()

        // Empty frames are fed until the step reaches P1_1_ALIGN; card frames only start after
        // that.
        feedWhile(feed, Frames.empty()) { step.uxPhase.value != UxPhase.P1_1_ALIGN }
        // the Done frame stops the step; the next frame ends its run
        feedWhile(feed, Frames.card()) { run.isActive }
        watch.cancel()

        assertEquals(listOf(UxPhase.P0_PRE, UxPhase.P1_1_ALIGN, UxPhase.P1_2_FLIP, UxPhase.P2_OCR), phases.distinct())
        // NoCard results come from the empty frames and are dropped, leaving one
        // NeedDeformationFrontal then two Pass for the card frames.
        val statuses = results.map { it.result.status }.filter { it != IDCardAntiFraudStatus.IDCardFraud_NoCard }
        assertEquals(
            listOf(IDCardAntiFraudStatus.IDCardFraud_NeedDeformationFrontal, IDCardAntiFraudStatus.IDCardFraud_Pass, IDCardAntiFraudStatus.IDCardFraud_Pass),
            statuses
        )
        assertEquals(OCRStepStatus.Done, flow.status)
        // the key frame that passed the stage, then the Done frame with the report
        assertEquals(2, server.ocrCalls().count { it == "upload-frame-base64" })
    }

    @Test
    fun `no rotate hint fires after the step stops and finishes on the first sighting`() = runBlocking {
        val flow = onlineFlow(feed)
        flow.setSteps(listOf(OCRStep(OCRStepType.TWN_IDCard_AntiFraud, false), OCRStep(OCRStepType.TWN_IDCard_Back, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        val step = flow.stepFlow.value as AntiFraudFlow
        val run = launch { flow.runStep().collect {} }
        step.enableAnimationStates()
        feedWhile(feed, Frames.empty()) { step.uxPhase.value != UxPhase.P1_1_ALIGN }
        // Feeding stops as soon as the flip phase is reached, so the step is stopped
        // mid-animation.
        feedWhile(feed, Frames.card()) { step.uxPhase.value != UxPhase.P1_2_FLIP }

        flow.stopStep()
        flow.finish(false, emptyMap(), null)
        // Two seconds of main-looper time let any delayed rotate hint fire before the phase and
        // animation state are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        run.cancel()

        assertEquals(UxPhase.P0_PRE, step.uxPhase.value)
        // The first value of animationState must already be STOP after the finish.
        assertEquals(AnimationState.STOP, step.animationState.first())
    }

    @Test
    fun `the anti-spoofing use case reports fraud only for a frame showing the card`() = runBlocking {
        val detection = AntiSpoofingDetection(modelFactory())
        // The ROI corners are normalised and run clockwise from top-left, matching Frames.CARD
        // (0.05, 0.36 to 0.95, 0.64).
        detection.initRoi(floatArrayOf(0.05f, 0.36f, 0.95f, 0.36f, 0.95f, 0.64f, 0.05f, 0.64f))
        // checkInit runs before the use case wraps the detection.
        detection.checkInit()
        val useCase = AntiSpoofingUseCase(detection)

        useCase.detect(Frames.empty())
        // The !! means fraud must have been set by detect; a null here fails the test.
        assertFalse(useCase.fraud!!)
        assertEquals(null, useCase.result.tagImageBase64)

        useCase.detect(Frames.card())
        assertTrue(useCase.fraud!!)
        assertNotNull(useCase.result.tagImageBase64)
        // a white card has no colour
        assertFalse(detection.validColor())
    }

    @Test
    fun `the card rotation turns the outline and reports it`() = runBlocking {
        val rotation = CardRotateUseCase()
        // The outline is 200 × 127 px inside a 400 × 800 view, and 127 / 200 = 0.635 matches
        // scopeCardRatio.
        rotation.cardInfo = object : ICardScopeViewInfo {
            override fun start() {}
            override fun stop() {}
            override val viewWidth = 400
            override val viewHeight = 800
            override val scopeCardRatio = 0.635
            override val initialPoints = listOf(PointF(100f, 300f), PointF(300f, 300f), PointF(300f, 427f), PointF(100f, 427f))
        }
        val rotated = mutableListOf<Pair<RotateType, RotateType>>()
        val arrows = mutableListOf<Int>()
        rotation.onRotated = { from, current -> rotated += from to current }
        rotation.onLeftRight = { _, direction, _ -> arrows += direction }

        // A single turn from None to Left must give one onRotated call and one arrow with
        // direction −1.
        rotation.turnTo(RotateType.Left, 0)

        assertEquals(listOf(RotateType.None to RotateType.Left), rotated)
        assertEquals(listOf(-1), arrows)
        // The outline points must differ from the initial ones once the turn is applied.
        assertNotEquals(rotation.cardInfo.initialPoints, rotation.currentPointList)
    }

    @Test
    fun `the flip guide with a countdown of zero starts by itself`() {
        server.customTheme = false
        // getOption runs first, so the option set on the next line overrides whatever it loaded.
        runBlocking { AuthMe.getOption() }
        AuthMe.uiOption.fraudAnimationLoadingPage = FraudAnimationLoadingPageData(0.5f, 0, true)
        try {
            val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
                .also { it.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) }.setup().get()
            var done = false
            // Nothing taps the dialog, so done can only turn true through the dialog acting on its
            // own within the 5 s polling window.
            OCRGuideFlipDialog().apply { setOnDoneClickListener { done = true } }.show(activity.supportFragmentManager, "guide")
            val deadline = System.currentTimeMillis() + 5_000
            while (!done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            assertTrue(done)
        } finally {
            // The option is reset in finally, so later tests see null even if the assertion fails.
            AuthMe.uiOption.fraudAnimationLoadingPage = null
        }
    }

    @Test
    fun `the flip guide shows, tells it is ready and passes on the done tap`() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        val activity = controller.setup().get()
        var ready = false
        var done = false
        val guide = OCRGuideFlipDialog().apply {
            setOnReadyListener { ready = true }
            setOnDoneClickListener { done = true }
        }
        guide.show(activity.supportFragmentManager, "guide")
        val deadline = System.currentTimeMillis() + 20_000
        // The dialog is polled for up to 20 s until it reports ready, with the main looper idled
        // every 50 ms.
        while (!ready && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(ready)

        // The done button is looked up in the dialog's own view and clicked directly.
        guide.requireView().findViewById<Button>(R.id.btn_ocr_guide_flip_done).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done)
        // After the tap the dialog must be dismissed, not just have notified the listener.
        assertFalse(guide.isAdded)
    }
}
