/*
 * Scans a passport in a single Passport_Front step against the local server, with the two-line
 * machine-readable zone carried as the frame's QR payload. The step is fed until the MRZ engine
 * reports success, and its info object supplies the fields. The fields are put in a map keyed by
 * PassportResult's data types and wrapped together with the info as the final result. The test
 * checks the parsed values, that the info is kept, and which OCR calls reached the server first
 * and last.
 */
package com.solsato.lib.ocr

import com.solsato.enginelib.engine.MRZRecogStatus
import com.solsato.enginelib.engine.MRZStatus
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.flow.EngineServiceResult
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepStatus
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.template.PassportResult
import com.solsato.lib.ocr.template.PassportResult.DataType
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J15: the passport step (PassportFlow on BaseMRZStepFlow) reads the zone from the frame. */
@RunWith(RobolectricTestRunner::class)
class OcrPassportFlowTest {

    /**
     * Each test instance starts its own server, and tearDown stops it.
     */
    private val server = StandInServer().start()
    private val feed = FrameFeed()

    @Before
    fun setUp() {
        // Authenticates against this server before every test, so initScan is accepted.
        signIn(server)
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun `a passport's fields come from the zone in the frame into PassportResult`() = runBlocking {
        val flow = onlineFlow(feed)
        flow.setSteps(listOf(OCRStep(OCRStepType.Passport_Front, false)))
        flow.initScan(InitScanBody(cardTypes = flow.cardTypes, clientInfo = AuthMe.clientInfo))
        // The two zone lines are joined by a newline inside one payload.
        val zone = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10"

        // The predicate only accepts an MRZ result with MRZ_Success, so the value feedUntil
        // returns can be cast to that type.
        val mrz = feedUntil(feed, flow.runStep(), Frames.card(Frames.PASSPORT, qr = zone)) {
            it is EngineServiceResult.MRZ && it.result.status == MRZStatus.MRZ_Success
        } as EngineServiceResult.MRZ
        val field = mrz.result.info
        assertEquals(MRZRecogStatus.MRZ_Recog_Success, field.recogStatus)
        assertEquals(OCRStepStatus.Done, flow.status)

        // The map the scan screen builds from the zone's fields.
        val map = mapOf(
            DataType.surname.key to field.surname, DataType.givenName.key to field.givenName,
            DataType.documentNumber.key to field.documentNumber, DataType.birthDate.key to field.birthDate,
            DataType.expiryDate.key to field.expiryDate, DataType.sex.key to field.sex,
            DataType.nationality.key to field.nationality, DataType.country.key to field.country
        )
        // The info object is passed along with the map, which is why finalResult can be compared
        // to it below.
        val passport = PassportResult(flow.getOCRResult(map, field, false))
        assertEquals("ERIKSSON", passport.get(DataType.surname))
        assertEquals("ANNA MARIA", passport.get(DataType.givenName))
        assertEquals("L898902C3", passport.get(DataType.documentNumber))
        // The birth date comes back as year-month-day with dashes.
        assertEquals("1974-08-12", passport.get(DataType.birthDate))
        assertEquals("F", passport.get(DataType.sex))
        assertEquals("UTO", passport.get(DataType.nationality))
        assertEquals(field, passport.result.finalResult)
        // The scan and the document are set up before any frame goes out. The test never calls
        // finish, so the last recorded call is a frame upload.
        assertEquals(listOf("init-scan", "init-scan-doc", "init-scan-doc/resource/base64"), server.ocrCalls().take(3))
        assertEquals("upload-frame-base64", server.ocrCalls().last())
    }
}
