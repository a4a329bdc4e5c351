/*
 * Runs each NFC step flow (passport, My Number card, driver licence, resident card) through
 * NFCFlow. The step receives its map, start() makes the plugin open NFCScanActivity for result
 * from a host activity, and the test builds that screen from the captured intent. read() builds
 * NfcReaderActivity from the intent the screen started, resumes it or presses back, and feeds its
 * result back to the screen. The screen's own result is then decoded by AuthmeNFC.castResult. The
 * tests check mapped fields, label templates, date formats, the refusal on missing MRZ fields and
 * the security provider swap.
 */
package com.solsato.lib.nfc

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.solsato.lib.StandIn
import com.solsato.lib.common.PluginResult
import com.solsato.lib.nfc.presentation.NFCScanActivity
import com.solsato.lib.nfc.presentation.VerifyResultLabels
import com.solsato.lib.ocr.repository.OfflineOCRRepository
import com.solsato.lib.ocr.step_flow.BaseNFCStepFlow
import com.solsato.lib.ocr.step_flow.JPNDriverLicenseNFCFlow
import com.solsato.lib.ocr.step_flow.JPNMyNumberCardNFCFlow
import com.solsato.lib.ocr.step_flow.JPNResidentNFCFlow
import com.solsato.lib.ocr.step_flow.PassportNFCFlow
import com.solsato.lib.ui.R
import com.solsato.sdk.nfc.plugin.passport.model.PassportResult
import com.solsato.sdk.nfc.ui.presentation.NfcReaderActivity
import java.security.Provider
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J22: an NFC step of the scan hands its map to NFCFlow, which opens NFCScanActivity; the kit reads the card. */
@RunWith(RobolectricTestRunner::class)
class NfcReadJobsTest {
    /**
     * The activity is lazy, so it is first built in setUp when initActivity touches it. The theme
     * goes onto the controller's activity before setup() runs onCreate.
     */
    private val scanScreen: AppCompatActivity by lazy {
        Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(R.style.Theme_Solsato_NoActionBar) }.setup().get()
    }
    /**
     * JUnit creates a new test instance per test, so each test gets its own NFCFlow and scan
     * screen.
     */
    private val plugin = NFCFlow()

    @Before
    fun setUp() {
        // Sign-in comes before any step runs; the refusal test later reads the logs that
        // StandIn.server received.
        StandIn.signIn()
        // This binds the plugin to the scan screen with REQUEST_CODE_PLUGIN, the code open() and
        // read() expect to see again.
        plugin.initActivity(scanScreen, REQUEST_CODE_PLUGIN)
    }

    /** The step passes its map to the plugin; the NFC screen it opens from the scan screen. */
    private fun open(step: BaseNFCStepFlow, map: Map<String, String> = emptyMap()): NFCScanActivity {
        // The map is handed over before start(); the missing-field test shows start() refuses an
        // incomplete passport map.
        step.setMapData(plugin, map)
        // start() is a suspend function, so runBlocking waits until it has launched the screen.
        runBlocking { step.start() }
        val opened = shadowOf(scanScreen).nextStartedActivityForResult
        assertEquals(REQUEST_CODE_PLUGIN, opened.requestCode)
        // setup() takes the screen through resume. By then it has either started the reader or, in
        // the refusal test, already finished.
        return Robolectric.buildActivity(NFCScanActivity::class.java, opened.intent).setup().get()
    }

    /** Runs the kit's reading screen that [screen] opened (or leaves it with back) and hands its result back. */
    private fun read(screen: NFCScanActivity, cancel: Boolean = false): Pair<Int, PluginResult?> {
        val started = shadowOf(screen).nextStartedActivityForResult
        // The reader stops after start(), so the next line decides whether it reads (resume) or
        // leaves (back).
        val reader = Robolectric.buildActivity(NfcReaderActivity::class.java, started.intent).create().start()
        if (cancel) reader.get().onBackPressed() else reader.resume()
        // receiveResult hands the reader's code and intent to the scan screen as onActivityResult
        // would.
        shadowOf(screen).receiveResult(started.intent, shadowOf(reader.get()).resultCode, shadowOf(reader.get()).resultIntent)
        assertTrue(screen.isFinishing)
        assertEquals(REQUEST_CODE_PLUGIN, shadowOf(screen).resultIntent.getIntExtra("request_code", 0))
        // castResult yields null for the cancelled read, as the last test asserts.
        return shadowOf(screen).resultCode to AuthmeNFC.castResult(shadowOf(screen).resultIntent)
    }

    /**
     * The keys are those the passport step reads; the dates are in yyyy-MM-dd form.
     */
    private val passportMap = mapOf(
        "documentNumber" to "L898902C3", "birthDate" to "1974-08-12", "expiryDate" to "2032-04-15", "name" to "ERIKSSON"
    )

    @Test
    fun passportStepMapIsReadIntoItsFieldsWithPassportLabels() {
        val (code, result) = read(open(PassportNFCFlow(OfflineOCRRepository()), passportMap))
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("L898902C3", result!!.mapResult["documentNumber"])
        // The name ends up under primaryIdentifier; no "name" key is checked.
        assertEquals("ERIKSSON", result.mapResult["primaryIdentifier"])
        assertEquals(VerifyResultLabels.passportLabels, result.templateMap)
        assertTrue(result.photoBitmapBase64.isNotEmpty())
        // the chip's yyMMdd and yyyyMMdd dates come back as yyyy-MM-dd
        assertEquals("1974-08-12", result.mapResult["dateOfBirth"])
        assertEquals("2032-04-15", result.mapResult["dateOfExpiry"])
        // The issue date comes from the chip alone; the test at 381 shows it stays empty when the
        // chip has none.
        assertEquals("2020-04-01", result.mapResult["dateOfIssue"])
    }

    @Test
    fun myNumberCardIsReadWithItsLabels() {
        val (code, result) = read(open(JPNMyNumberCardNFCFlow(OfflineOCRRepository())))
        assertEquals(Activity.RESULT_OK, code)
        assertEquals("123456789018", result!!.mapResult["idNumber"])
        assertEquals(VerifyResultLabels.jpMyNumberCardLabels, result.templateMap)
    }

    @Test
    fun driverLicenceKeepsOnlyTheAllowedNonEmptyFieldsWithItsLabels() {
        val (code, result) = read(open(JPNDriverLicenseNFCFlow(OfflineOCRRepository())))
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(VerifyResultLabels.jpDriverLicenseLabels, result!!.templateMap)
        val keys = result.mapResult.keys
        assertTrue(keys.containsAll(listOf("documentNumber", "name", "condition1", "photo")))
        // Only allowed keys with non-empty values survive, so both a disallowed key and an allowed
        // but empty one are absent.
        assertFalse(keys.contains("commonName"))   // not on the allow-list
        assertFalse(keys.contains("issuerVersion"))
        assertFalse(keys.contains("condition2"))   // allowed, but empty on the card
    }

    @Test
    fun residentCardIsReadWithItsLabelsAndTheFieldsTheScanUses() {
        val (code, result) = read(open(JPNResidentNFCFlow(OfflineOCRRepository())))
        assertEquals(Activity.RESULT_OK, code)
        assertEquals(VerifyResultLabels.jpResidentCardLabels, result!!.templateMap)
        assertEquals("AB12345678CD", result.mapResult["documentNumber"])
        // The odd key names are kept as they stand, since the scan looks them up by these exact
        // names.
        assertTrue(result.mapResult.keys.containsAll(listOf("df2ef02", "coverBase64")))
    }

    @Test
    fun passportWithoutAllMrzFieldsIsRefusedAndLogged() {
        // Map minus a key drops birthDate, which leaves one of the three required fields missing.
        val screen = open(PassportNFCFlow(OfflineOCRRepository()), passportMap - "birthDate")
        assertEquals(screen.getString(R.string.sdk_ocr_jpn_nfcDrvingLicense_scan_scanFail_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivityForResult)   // no reader started
        assertTrue(screen.isFinishing)   // closes as cancelled instead of staying on the loading view
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        val message = "documentNumber or birthDate or expiryDate is empty"
        // The log reaches the server asynchronously, so the check polls for up to 5 s, idling the
        // main looper every 20 ms.
        val deadline = System.currentTimeMillis() + 5000
        while (StandIn.server.receivedLogs.none { it.message == message } && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
        // first throws if the message never arrived, which fails the test with the timeout already
        // spent.
        assertEquals("mrz scan error", StandIn.server.receivedLogs.first { it.message == message }.stackTrace)
    }

    @Test
    fun passportChipWithoutAnIssueDateGivesNoMadeUpDate() {
        val screen = open(PassportNFCFlow(OfflineOCRRepository()), passportMap)
        val started = shadowOf(screen).nextStartedActivityForResult
        // The chip gives dates in yyMMdd form: 740812 must become 1974-08-12. There is no issue
        // date, and the photo string is empty.
        val chip = PassportResult(mapOf("documentNumber" to "L898902C3", "dateOfBirth" to "740812", "dateOfExpiry" to "320415"), "")
        // The result is delivered straight to the screen, skipping the reader activity.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(NfcReaderActivity.EXTRA_RESULT, chip))
        val result = AuthmeNFC.castResult(shadowOf(screen).resultIntent)!!
        assertEquals("1974-08-12", result.mapResult["dateOfBirth"])
        assertEquals("", result.mapResult["dateOfIssue"])
    }

    @Test
    fun fullBouncyCastleTakesThePlaceOfAPlatformProviderOfItsName() {
        // The provider registry is process-wide. The test installs a bare Provider named "BC" and
        // expects open() to put the full BouncyCastleProvider in its place.
        Security.removeProvider("BC")
        Security.addProvider(object : Provider("BC", "1", "the platform's reduced provider") {})
        open(JPNMyNumberCardNFCFlow(OfflineOCRRepository()))
        assertTrue(Security.getProvider("BC") is BouncyCastleProvider)
    }

    @Test
    fun cancelledReadIsPassedUpWithoutData() {
        // Back is pressed before resume, so the reader returns without reading.
        val (code, result) = read(open(JPNMyNumberCardNFCFlow(OfflineOCRRepository())), cancel = true)
        assertEquals(Activity.RESULT_CANCELED, code)
        assertNull(result)
    }

    private companion object {
        /**
         * This value must come back both on the started intent and in the screen's "request_code"
         * extra.
         */
        const val REQUEST_CODE_PLUGIN = 1009009
    }
}
