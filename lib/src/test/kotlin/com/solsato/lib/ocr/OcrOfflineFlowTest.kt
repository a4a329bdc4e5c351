/*
 * Runs a two-sided card scan in offline mode, with the host URL pointing at a loopback port, so
 * the scan has to go through the offline repository and the model files. Before init, the test
 * resets the configuration, turns off OCR encryption, clears the image cache and writes a small
 * file under each model name. The flow is then built from the connection mode that init selected.
 * Each side is fed frames until the engine passes, then finished and advanced. The tear-down
 * restores the global mode and model list so later tests start online.
 */
package com.solsato.lib.ocr

import com.solsato.common.AuthMeCrypt
import com.solsato.enginelib.engine.CardOCRStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.FrameworkModes
import com.solsato.lib.authmeConfig
import com.solsato.lib.authmeConfigReset
import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper
import com.solsato.lib.model.domain.ModelFactoryImpl
import com.solsato.lib.model.repository.ModelLocalDataSource
import com.solsato.lib.model.repository.ModelMockDataSource
import com.solsato.lib.model.repository.ModelRepository
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.extension.getConnectionMode
import com.solsato.lib.ocr.extension.init
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRFlowImpl
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepStatus
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.solsato.lib.ocr.step_flow.OCRStepFlowFactoryImpl
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** J18: the same scan in OCRFrameworkMode.Offline, with OfflineOCRRepository and the bundled models. */
@RunWith(RobolectricTestRunner::class)
class OcrOfflineFlowTest {

    /**
     * Passed to both the flow and its step factory, so the steps read the frames that feedUntil
     * pushes.
     */
    private val feed = FrameFeed()

    @After
    fun tearDown() {
        // AuthMe keeps the mode and the custom model list globally, so they are restored here to
        // keep this offline setup out of the other tests.
        AuthMe.assignMode(FrameworkModes.OnlineMode)
        AuthMe.setCustomModelList(emptyList())
    }

    @Test
    fun `a two-sided card scans offline without any network`() = runBlocking {
        authmeConfigReset()
        authmeConfig { hostUrl = "http://127.0.0.1:9/" } // nothing listens there
        AuthMeCrypt.ocrShouldEncrypt = false
        OCRImageCache.clear()
        val app = RuntimeEnvironment.getApplication()
        // Each name gets the suffix, so "ocr00" becomes "ocr00_V1.0.authme". The same list is
        // handed to init below.
        val models = listOf("ocr00", "ocr01", "ocr01fb", "ocr03").map { name -> name + "_V1.0.authme" }
        // the bundled models where the offline init copies its assets to
        models.forEach { name -> File(app.cacheDir, name).writeText("bundled model $name") }
        // The type argument chooses offline mode, and getConnectionMode reads back what this call
        // set, so init must come first.
        AuthMe.init<OCRFrameworkMode.Offline>(app, models)
        val mode = AuthMe.getConnectionMode()
        val repository = mode.createRepository()
        // Model lookups read the app's preferences through the local source, with the mock source
        // as the second source.
        val modelFactory = ModelFactoryImpl(ModelRepository(ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(app)), ModelMockDataSource()))
        val flow = OCRFlowImpl(feed, mode, repository, OCRStepFlowFactoryImpl(repository, modelFactory, feed))

        flow.setSteps(listOf(OCRStep(OCRStepType.TWN_IDCard_Front, false), OCRStep(OCRStepType.TWN_IDCard_Back, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        for (side in 0..1) {
            // The QR payload carries the side index, "0" on the first pass and "1" on the second.
            val frame = Frames.card(qr = """{"side":"$side"}""")
            // feedUntil keeps feeding the frame until the predicate holds. The safe cast makes any
            // non-CardOCR result count as not yet passed.
            feedUntil(feed, flow.runStep(), frame) { (it as? EngineServiceResult.CardOCR)?.result?.status == CardOCRStatus.CardOCR_Pass }
            assertEquals(OCRStepStatus.Done, flow.status)
            // In offline mode, recognizing a frame gives null instead of a field map.
            assertNull(flow.recognize(frame))
            // The only field sent on finish is the side index, so the result data here is not
            // checked.
            flow.finish(mapResult = mapOf("side" to "$side"))
            flow.nextStep()
        }

        // null and false fill the remaining parameters of getOCRResult.
        val result = flow.getOCRResult(mapOf("name" to "Lin Mei"), null, false)
        assertEquals(OCRFrameworkMode.Offline, result.mode)
        // The scan id is the fixed offline id rather than one issued by a server.
        assertEquals("offline_scan_id", result.scanId)
        assertNotNull(result.frontImage)
        assertNotNull(result.backImage)
        // The session is expected to expire one hour ahead, which is 3 600 000 ms. The 5 000 ms
        // delta allows for the time the scan took.
        assertEquals(3600 * 1000.0, (flow.expiredTimestamp - System.currentTimeMillis()).toDouble(), 5_000.0)
    }
}
