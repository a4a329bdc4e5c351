package com.solsato.lib.ocr

import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.CardOCRStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepStatus
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.template.Card
import com.solsato.lib.ocr.template.ScanType
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J14 behind the licence gate: OCRFlowImpl with its step factory, the online repository and the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class OcrScanFlowTest {

    private val server = StandInServer().start()
    private val feed = FrameFeed()

    @Before
    fun setUp() {
        signIn(server)
        AuthMeCrypt.ocrShouldEncrypt = false
        OCRImageCache.clear()
    }

    @After
    fun tearDown() = server.stop()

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
        val fields = mutableMapOf<String, String>()
        for ((side, qr) in sides) {
            val frame = Frames.card(qr = qr)
            feedUntil(feed, flow.runStep(), frame, ::isPass)
            assertEquals(OCRStepStatus.Done, flow.status)
            assertEquals(side, flow.getCurrentSide())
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
        assertEquals(listOf("idNumber", "name"), flow.stepFlows[0].finishScanDocList.mapNotNull { it.name }.sorted())
        val calls = server.ocrCalls()
        assertEquals("init-scan", calls.first())
        listOf("init-scan-doc", "upload-frame-base64", "recognize-base64", "finish-scan-doc").forEach {
            assertEquals(it, 2, calls.count { c -> c == it })
        }
        assertTrue(calls.none { it.endsWith("/encrypted") })
    }
}
