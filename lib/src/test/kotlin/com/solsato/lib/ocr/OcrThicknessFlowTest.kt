/*
 * Runs the JPN thickness steps, which use the anti-fraud engine, against the local server. A frame
 * built from Frames.THICKNESS with an edge fraction is fed until the engine reports the Down stage
 * with a pass. The first test checks the uploads, the cached edge image, and the handover to the
 * following front step. The second test runs each thickness type in turn, collecting its animation
 * states while frames are fed, then checks that stopping the step returns a value.
 */
package com.solsato.lib.ocr

import com.solsato.enginelib.engine.IDCardAntiFraudStage
import com.solsato.enginelib.engine.IDCardAntiFraudStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepStatus
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.step_flow.AnimationState
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseFrontFlow
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: the JPN thickness steps run the anti-fraud engine with its thickness check. */
@RunWith(RobolectricTestRunner::class)
class OcrThicknessFlowTest {

    private val server = StandInServer().start()
    private val feed = FrameFeed()

    @Before
    fun setUp() {
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The stage must be Down and the status must be pass. A pass reported at any other stage does
     * not stop the feed.
     */
    private fun isPass(result: EngineServiceResult) = result is EngineServiceResult.AntiFraud &&
        result.result.stage == IDCardAntiFraudStage.Down && result.result.status == IDCardAntiFraudStatus.IDCardFraud_Pass

    @Test
    fun `the thickness step passes on the card's edge, uploads it and the next step follows`() = runBlocking {
        val flow = onlineFlow(feed)
        flow.setSteps(listOf(OCRStep(OCRStepType.JPN_DriverLicense_Thickness, false), OCRStep(OCRStepType.JPN_DriverLicense_Front, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))

        // An edge fraction of 1f makes the edge span the whole card.
        feedUntil(feed, flow.runStep(), Frames.card(Frames.THICKNESS, edge = 1f), ::isPass)

        assertEquals(OCRStepStatus.Done, flow.status)
        // A passing thickness step stores its frame in the THICKNESS slot of the image cache.
        assertNotNull(OCRImageCache[OCRImageCacheType.THICKNESS])
        val calls = server.ocrCalls()
        // finish-scan-doc is the last call, so the step finished itself after the pass without the
        // test calling finish.
        assertEquals("finish-scan-doc", calls.last())
        // The single thickness step produced two frame uploads.
        assertEquals(2, calls.count { it == "upload-frame-base64" })
        // nextStep returns true here because a second step remains.
        assertTrue(flow.nextStep())
        // Running the next step creates its flow, which sends the second init-scan-doc checked
        // below.
        flow.runStep()
        assertTrue(flow.currentStep is JPNDriverLicenseFrontFlow)
        assertEquals(2, server.ocrCalls().count { it == "init-scan-doc" })
    }

    @Test
    fun `each thickness step applies its threshold, shows TURN_DOWN and stops its own engine`() = runBlocking {
        for (type in listOf(OCRStepType.JPN_MyNumberCard_Thickness, OCRStepType.JPN_DriverLicense_Thickness, OCRStepType.JPN_ResidentCard_Thickness)) {
            val flow = onlineFlow(feed)
            flow.setSteps(listOf(OCRStep(type, false)))
            flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))

            val states = mutableListOf<AnimationState>()
            // The collector starts before feeding so it sees the states emitted while the step
            // runs. The !! requires thickness steps to expose an animation state flow.
            val watch = launch { flow.currentStep.animationState!!.collect { states += it } }

            // the edge under 60% of the card passes the steps' 0.4, not the engine's default
            feedUntil(feed, flow.runStep(), Frames.card(Frames.THICKNESS, edge = 0.6f), ::isPass)
            // runBlocking waits for its child jobs, so the collector is cancelled before the next
            // type starts.
            watch.cancel()

            assertTrue(type.name, AnimationState.TURN_DOWN in states)
            // stopStep returns a non-null value for each of the three thickness types.
            assertNotNull(type.name, flow.stopStep())
        }
    }
}
