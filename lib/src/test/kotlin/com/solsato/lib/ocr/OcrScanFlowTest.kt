/*
 * Exercises OCRFlowImpl online against the local server after sign-in. It covers multi-side scans,
 * session expiry, encrypted endpoints, blank and refused recognitions, redo and going back a step,
 * per-type blur thresholds, confirmation, and the step factory's mapping from step types to flow
 * classes. Most tests build a flow with onlineFlow, set steps, call initScan and feed a frame
 * through runStep until the engine passes; scanFirstStep wraps that sequence for one step.
 * Assertions check both the flow's state and the OCR endpoint names the server recorded, so
 * expected call counts follow from how many steps were started or revisited.
 */
package com.solsato.lib.ocr

import android.graphics.Bitmap
import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.CardOCRStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepStatus
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.extension.toScanType
import com.solsato.lib.ocr.flow.OCRFlowImpl
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.solsato.lib.ocr.step_flow.AntiFraudFlow
import com.solsato.lib.ocr.step_flow.BaseMRZStepFlow
import com.solsato.lib.ocr.step_flow.BaseNFCStepFlow
import com.solsato.lib.ocr.step_flow.BaseOCRStepFlow
import com.solsato.lib.ocr.step_flow.OCRStepFlowFactoryImpl
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14 behind the licence gate: OCRFlowImpl with its step factory, the online repository and the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class OcrScanFlowTest {

    /**
     * Each test instance gets a freshly started server, so the recorded calls hold only this
     * test's traffic.
     */
    private val server = StandInServer().start()
    private val feed = FrameFeed()

    @Before
    fun setUp() {
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * This is true only for a CardOCR result whose status is CardOCR_Pass. Any other kind of
     * result becomes null through the safe cast and gives false.
     */
    private fun isPass(result: EngineServiceResult) = (result as? EngineServiceResult.CardOCR)?.result?.status == CardOCRStatus.CardOCR_Pass

    @Test
    fun `a two-sided card scans front and back into one OCRResult`() = runBlocking {
        val flow = onlineFlow(feed)
        flow.setSteps(listOf(OCRStep(OCRStepType.TWN_IDCard_Front, false), OCRStep(OCRStepType.TWN_IDCard_Back, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        val sides = listOf(
            Card.ScanSide.Front to """{"name":"Lin Mei","idNumber":"A123456789"}""",
            Card.ScanSide.Back to """{"address":"1 Harbour Road"}"""
        )
        // Collects both sides' fields into one map. The front and back keys differ here, so
        // nothing is overwritten; a key repeated on the back would replace the front's value.
        val fields = mutableMapOf<String, String>()
        for ((side, qr) in sides) {
            val frame = Frames.card(qr = qr)
            feedUntil(feed, flow.runStep(), frame, ::isPass)
            assertEquals(OCRStepStatus.Done, flow.status)
            // The side is checked before nextStep, so it is the side that was just scanned.
            assertEquals(side, flow.getCurrentSide())
            // recognize gives null when the server refuses it, which the refused-recognition test
            // shows, so a non-null result is required here.
            val recognized = flow.recognize(frame)!!
            fields += recognized.details
            flow.finish(mapResult = recognized.details)
            flow.nextStep()
        }

        val result = flow.getOCRResult(fields, null, false)
        assertEquals(ScanType.TWN_IDCard, result.type)
        assertEquals(mapOf("name" to "Lin Mei", "idNumber" to "A123456789", "address" to "1 Harbour Road"), result.data)
        assertNotNull(result.frontImage)
        assertNotNull(result.backImage)
        // Only the front step's finished documents are checked, and they hold its two field names.
        // They are sorted because their order is not part of the check.
        assertEquals(listOf("idNumber", "name"), flow.stepFlows[0].finishScanDocList.mapNotNull { it.name }.sorted())
        val calls = server.ocrCalls()
        assertEquals("init-scan", calls.first())
        // Each of these calls happens once per side, so the two-step scan records exactly two of
        // each.
        listOf("init-scan-doc", "upload-frame-base64", "recognize-base64", "finish-scan-doc").forEach {
            assertEquals(it, 2, calls.count { c -> c == it })
        }
        // The server did not ask for encryption, so no call went to an /encrypted endpoint.
        assertTrue(calls.none { it.endsWith("/encrypted") })
    }

    /** A scan of the given steps, initialised, with its first step run to a pass on frame. */
    private suspend fun CoroutineScope.scanFirstStep(type: OCRStepType, frame: Bitmap = Frames.card(qr = FRONT_QR)): OCRFlowImpl {
        val flow = onlineFlow(feed)
        flow.setSteps(listOf(OCRStep(type, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        feedUntil(feed, flow.runStep(), frame, ::isPass)
        return flow
    }

    @Test
    fun `the session's expiry sets the deadline and ends the timeout wait`() = runBlocking {
        // An expiry of 1 must give a deadline about 1000 ms after start, so the server's value is
        // read as seconds.
        server.scanExpiresIn = 1
        val flow = onlineFlow(feed)
        flow.setSteps(listOf(OCRStep(OCRStepType.TWN_IDCard_Front, false)))
        val start = System.currentTimeMillis()
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        // The 500 ms delta covers the initScan round trip between taking start and setting the
        // deadline.
        assertEquals(1000.0, (flow.expiredTimestamp - start).toDouble(), 500.0)

        // startTimeoutDetection returns once the deadline has passed. withTimeout fails the test
        // after 5 s instead of letting it hang.
        withTimeout(5_000) { flow.startTimeoutDetection() }
        assertTrue(System.currentTimeMillis() - start >= 1000)
    }

    @Test
    fun `a scan goes to the encrypted endpoints with the server's key when the server asks`() = runBlocking {
        server.shouldEncrypt = true
        val flow = scanFirstStep(OCRStepType.TWN_IDCard_Front)
        val recognized = flow.recognize(Frames.card(qr = FRONT_QR))!!
        flow.finish(mapResult = recognized.details)

        // initScan copies the server's encryption flag and public key into AuthMeCrypt, which is
        // shared global state.
        assertTrue(AuthMeCrypt.ocrShouldEncrypt)
        assertEquals(server.publicKey, AuthMeCrypt.pubKey)
        assertEquals("A123456789", recognized.details["idNumber"])
        val calls = server.ocrCalls()
        assertEquals("init-scan", calls.first())
        // The message prints the calls on failure. Only init-scan may use the plain endpoint;
        // every later call must use its encrypted variant.
        assertTrue(calls.drop(1).toString(), calls.drop(1).all { it.endsWith("/encrypted") })
        assertEquals(listOf("idNumber", "name"), flow.currentStep.finishScanDocList.mapNotNull { it.name }.sorted())
    }

    @Test
    fun `recognition of a frame without content finds no card, and a refused recognition gives null`() = runBlocking {
        val flow = scanFirstStep(OCRStepType.TWN_IDCard_Front)

        // A frame with no QR content still gives a non-null result, but with no card detected and
        // no details.
        val blank = flow.recognize(Frames.card())!!
        assertEquals(false, blank.detectCardResult)
        assertTrue(blank.details.isEmpty())

        // With its tokens revoked, the server refuses the call, and recognize returns null instead
        // of throwing.
        server.revokeTokens()
        assertNull(flow.recognize(Frames.card(qr = FRONT_QR)))
    }

    @Test
    fun `redo restarts the step's engine so it reads frames again`() = runBlocking {
        val flow = scanFirstStep(OCRStepType.TWN_IDCard_Front)

        // redo puts the current step back to Processing, so runStep feeds frames to it again.
        flow.redo()
        assertEquals(OCRStepStatus.Processing, flow.status)
        feedUntil(feed, flow.runStep(), Frames.card(qr = FRONT_QR), ::isPass)

        assertEquals(OCRStepStatus.Done, flow.status)
        // There is still only one init-scan-doc call: redo restarted the engine without setting
        // the document up on the server again.
        assertEquals(1, server.ocrCalls().count { it == "init-scan-doc" })
    }

    @Test
    fun `going back a step sets the earlier step up again when it runs`() = runBlocking {
        val flow = onlineFlow(feed)
        flow.setSteps(listOf(OCRStep(OCRStepType.TWN_IDCard_Front, false), OCRStep(OCRStepType.TWN_IDCard_Back, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        feedUntil(feed, flow.runStep(), Frames.card(qr = FRONT_QR), ::isPass)
        flow.nextStep()
        // Running the second step makes it the current stepFlow, and this also sends the second
        // init-scan-doc.
        flow.runStep()
        assertEquals(flow.stepFlows[1], flow.stepFlow.value)

        // as the scan screen does on a retry result: back a step, redo, run
        flow.previousStep()
        flow.redo()
        feedUntil(feed, flow.runStep(), Frames.card(qr = FRONT_QR), ::isPass)

        assertEquals(flow.stepFlows[0], flow.stepFlow.value)
        // The three init-scan-doc calls are the front, the back, and the front again. A step
        // reached by previousStep is set up anew when it runs, unlike a redo on the same step.
        assertEquals(3, server.ocrCalls().count { it == "init-scan-doc" })
    }

    @Test
    fun `the HKG front keeps its own blur threshold over the base one`() = runBlocking {
        // stripes of luma 200 and 216: sharper than the base 750, not the HKG 1600
        val frame = Frames.card(stripes = 16)
        // The TWN front passes on this frame, which shows the stripes clear the base threshold.
        scanFirstStep(OCRStepType.TWN_IDCard_Front, frame)

        val hkg = onlineFlow(feed)
        hkg.setSteps(listOf(OCRStep(OCRStepType.HKG_IDCard_Front, false)))
        hkg.initScan(InitScanBody(cardTypes = hkg.cardTypes, clientInfo = AuthMe.clientInfo))
        val statuses = mutableListOf<CardOCRStatus>()
        // Each result's status is recorded, and feeding stops after three. The hard cast fails the
        // test if a result is not CardOCR.
        feedUntil(feed, hkg.runStep(), frame) { statuses += (it as EngineServiceResult.CardOCR).result.status; statuses.size == 3 }
        // All three results are blur, so the HKG front never passes on the frame the TWN front
        // accepted.
        assertEquals(List(3) { CardOCRStatus.CardOCR_Blur }, statuses)
    }

    @Test
    fun `values set on the result are the ones confirm-scan sends`() = runBlocking {
        val flow = scanFirstStep(OCRStepType.TWN_IDCard_Front)
        val recognized = flow.recognize(Frames.card(qr = FRONT_QR))!!
        val result = flow.getOCRResult(recognized.details, null, false)

        // Changes one recognized value before confirming.
        result.set("name", "Lin Mei-Ling")
        result.confirm()

        // After confirm, modifiedData holds only the key changed through set.
        assertEquals(setOf("name"), result.modifiedData!!.keys)
    }

    @Test
    fun `confirm-scan sends every date with dashes, and a refused confirmation fails the confirm`() = runBlocking {
        val flow = scanFirstStep(OCRStepType.TWN_IDCard_Front)
        val recognized = flow.recognize(Frames.card(qr = """{"name":"Lin Mei","expiryDate":"2030/01/02"}"""))!!
        val result = flow.getOCRResult(recognized.details, null, false)
        result.confirm()
        // The slash-separated date is sent dash-separated in the confirmation map.
        assertEquals("2030-01-02", result.confirmMap["expiryDate"])
        // Nothing was changed through set, so modifiedData is empty but not null.
        assertEquals(emptySet<String>(), result.modifiedData!!.keys)

        // Puts a marker into the front image slot so the test can see whether the failed confirm
        // clears it.
        OCRImageCache.put(OCRImageCacheType.FRONT, "front")

        server.revokeTokens()
        assertTrue(runCatching { result.confirm() }.isFailure)
        // The failed confirm leaves the cached front image in place.
        assertEquals("front", OCRImageCache[OCRImageCacheType.FRONT])
    }

    @Test
    fun `the step factory gives every step type its own flow`() {
        val factory = OCRStepFlowFactoryImpl(OCRFrameworkMode.Online.createRepository(), modelFactory(), feed)
        for (type in OCRStepType.entries) {
            val step = factory.createStepFlow(OCRStep(type, false), "")
            // The expected card type comes from the step name: MyNumberCard becomes IDCard,
            // Passport_Front becomes Passport, and _AntiFraud becomes _Front. For example,
            // JPN_MyNumberCard_Front expects JPN_IDCard_Front and TWN_IDCard_AntiFraud expects
            // TWN_IDCard_Front.
            val expected = type.name.replace("MyNumberCard", "IDCard").replace("Passport_Front", "Passport").replace("_AntiFraud", "_Front")
            assertEquals(type.name, expected, step.cardType.name)
            assertEquals(type.name, type.toScanType(), step.scanType)
            // The branches are tried in order. _NFC types come first, then the passport and
            // anti-fraud types, and every other type, thickness steps included, expects
            // BaseOCRStepFlow.
            val kind = when {
                type.name.endsWith("_NFC") -> BaseNFCStepFlow::class
                type == OCRStepType.Passport_Front -> BaseMRZStepFlow::class
                type == OCRStepType.TWN_IDCard_AntiFraud -> AntiFraudFlow::class
                else -> BaseOCRStepFlow::class
            }
            // isInstance also accepts subclasses, so a step flow of a more specific class still
            // matches its base kind.
            assertTrue(type.name, kind.isInstance(step))
        }
    }

    private companion object {
        /**
         * The front's fields, reused by the single-step tests as the frame payload.
         */
        const val FRONT_QR = """{"name":"Lin Mei","idNumber":"A123456789"}"""
    }
}
