/*
 * Robolectric tests for the OCR result screens: the Compose screen OCRResultComposeActivity, the
 * XML screen OCRResultActivity, and the per-document date rules and ResultViewModel validation
 * behind them. The Compose tests build a real ID card result by running initScan, initScanDocument
 * and finishScanDocument against StandIn.server. They launch the screen for a result with the
 * extras it reads, drive it through the compose rule, then idle the main looper until it finishes
 * and read back the result code and intent. The field scenario is shared by open, finished and
 * close, so a test that opens several screens must close each one before the next open. The rules
 * and view-model tests call those classes directly, with no activity.
 */
package com.solsato.lib.ocr.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solsato.common.data.model.ClientInfo
import com.solsato.lib.StandIn
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.ocr.data.api.request.FinishScanDocBody
import com.solsato.lib.ocr.data.api.request.InitScanBody
import com.solsato.lib.ocr.data.api.request.ScanDocBody
import com.solsato.lib.ocr.data.api.response.Field
import com.solsato.lib.ocr.repository.OCRFrameworkMode
import com.solsato.lib.ocr.template.OCRResult
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.extension.castResult
import com.solsato.lib.ocr.ui.page.result.ADDateFormatRules
import com.solsato.lib.ocr.ui.page.result.IdCardRules
import com.solsato.lib.ocr.ui.page.result.OCRResultActivity
import com.solsato.lib.ocr.ui.page.result.OCRResultComposeActivity
import com.solsato.lib.ocr.ui.page.result.PassportRules
import com.solsato.lib.ocr.ui.page.result.ResidentCardRules
import com.solsato.lib.ocr.ui.page.result.ResultViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar

/**
 * Every test in the class runs under Robolectric on an emulated screen 360 dp wide and 900 dp
 * tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class OcrResultScreenTest {
    /**
     * The empty rule launches no activity of its own. It attaches to the one ActivityScenario
     * launches, so open must run before any node lookup.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<OCRResultComposeActivity>? = null

    @After
    fun close() {
        scenario?.close()
        // Runs tasks that were posted while the activity was being destroyed, so they are drained
        // before the next test starts.
        ShadowLooper.idleMainLooper()
    }

    /** A TWN ID card scanned on the stand-in server, built as the scan screen builds it. */
    private fun scannedIdCard(details: Map<String, String>): OCRResult = runBlocking {
        StandIn.signIn()
        val repository = OCRFrameworkMode.Online.createRepository()
        val clientInfo = ClientInfo("test", "android", "35", "robolectric", emptyMap())
        val scanId = repository.initScan(InitScanBody(listOf("TWN_IDCard"), clientInfo = clientInfo)).body()!!.scanId
        val doc = repository.initScanDocument(ScanDocBody("TWN_IDCard", scanId)).scanDocumentId
        val fields = repository.finishScanDocument(FinishScanDocBody(doc, details = details)).fields
        // The details go into data as a mutable copy. The server's fields become uiResultData,
        // which is what the screen lays out.
        OCRResult(ScanType.TWN_IDCard, details.toMutableMap(), scanId = scanId, uiResultData = fields)
    }

    /**
     * The deadline defaults to one minute ahead, and confirm is sent as "R_N_C". A null result
     * also sends a null "R_V_S_T".
     */
    private fun open(result: OCRResult?, deadline: Long = System.currentTimeMillis() + 60_000, confirm: Boolean = true) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), OCRResultComposeActivity::class.java)
            .putExtra("DATA_RESULT", result).putExtra("R_T", deadline).putExtra("R_V_S_T", result?.type)
            .putExtra("R_N_C", confirm).putExtra("R_R_E", true).putExtra("request_code", 7)
        // Launching for a result is what makes scenario.result available to finished().
        scenario = ActivityScenario.launchActivityForResult(intent)
        // Lets the first composition settle before any node is searched.
        compose.waitForIdle()
    }

    /** Runs the main looper until the screen has finished (a confirm waits for the server). */
    private fun finished(): Returned {
        var activity: Activity? = null
        // A screen that finished in onCreate is already gone.
        runCatching { scenario!!.onActivity { activity = it } }
        // Caps the wait at ten seconds. The loop ends early as soon as the activity reports
        // isFinishing.
        val end = System.currentTimeMillis() + 10_000
        while (activity?.isFinishing == false && System.currentTimeMillis() < end) {
            // Each pass runs the posted main-thread work, then sleeps 10 ms so background work
            // such as the confirm call can progress.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        val result = scenario!!.result
        return Returned(result.resultCode, result.resultData)
    }

    /**
     * Pairs the returned code with its intent. failure is null when there is no data or no
     * "VALUE_RESULT_DATA" extra.
     */
    class Returned(val code: Int, val data: Intent?) {
        val failure: AuthMeResult? get() = data?.getParcelableExtra("VALUE_RESULT_DATA")
    }

    @Test
    fun resultScreenShowsTheScannedFieldsAndOkConfirmsAndReturnsTheEditedResult() {
        // linkedMapOf keeps insertion order for the fields.
        val scanned = scannedIdCard(linkedMapOf("name" to "Wang Da-ming", "dateOfBirth" to "1990-01-02", "idNumber" to "A123456789"))
        open(scanned)
        compose.onNodeWithText("Name").assertExists()
        compose.onNodeWithText("A123456789").assertExists()
        // ID cards show their dates in the ROC calendar.
        compose.onNodeWithText("079/01/02").assertExists()

        // Finds the name field by its current text and replaces the whole value.
        compose.onNodeWithText("Wang Da-ming").performTextReplacement("Lin Mei-hua")
        compose.onNodeWithText("Accept").performClick()
        val back = finished()

        assertEquals(Activity.RESULT_OK, back.code)
        // The request code sent in open comes back in the result intent.
        assertEquals(7, back.data!!.getIntExtra("request_code", 0))
        val result = back.data.castResult()!!
        assertEquals("Lin Mei-hua", result.data["name"])
        // The date was scanned as "1990-01-02" and comes back with slashes in AD form.
        assertEquals("1990/01/02", result.data["dateOfBirth"])
        // The edit is also written into uiResultData, not only into data.
        assertEquals("Lin Mei-hua", result.uiResultData!!.first { it.name == "name" }.value)
        // The confirmation reached the server, which saw only the name changed.
        assertTrue(StandIn.server.requests.any { it.path.endsWith("/confirm-scan") })
        // Only name counts as modified, even though dateOfBirth's stored form changed from dashes
        // to slashes.
        assertEquals(setOf("name"), result.modifiedData!!.keys)
    }

    @Test
    fun closeAndARefusedConfirmationReturnOcrFailedAndNoResultReturnsOcrFailedAtOnce() {
        open(scannedIdCard(linkedMapOf("name" to "Wang Da-ming")))
        // Clicks the first node that has a click action. The test relies on that node being the
        // close control.
        compose.onAllNodes(hasClickAction())[0].performClick()
        finished().let {
            assertEquals(Activity.RESULT_CANCELED, it.code)
            assertTrue(it.failure is AuthMeResult.OCRFailed)
        }
        // open overwrites scenario, so the previous screen is closed here first.
        scenario!!.close()

        // the server refuses to confirm a scan it does not know
        val scanned = scannedIdCard(linkedMapOf("name" to "Wang Da-ming"))
        // The data and fields are real, so only the confirm call is refused, because its scanId is
        // unknown to the server.
        open(OCRResult(ScanType.TWN_IDCard, scanned.data, scanId = "no-such-scan", uiResultData = scanned.uiResultData))
        compose.onNodeWithText("Accept").performClick()
        finished().let {
            assertEquals(Activity.RESULT_CANCELED, it.code)
            assertTrue(it.failure is AuthMeResult.OCRFailed)
        }
        scenario!!.close()

        // With no result, the screen finishes on its own. finished() then copes with the activity
        // already being gone.
        open(null)
        finished().let {
            assertEquals(Activity.RESULT_CANCELED, it.code)
            assertTrue(it.failure is AuthMeResult.OCRFailed)
            // The request code is echoed even on this immediate failure.
            assertEquals(7, it.data!!.getIntExtra("request_code", 0))
        }
    }

    @Test
    fun aPassedDeadlineShowsTheTimeoutDialogWhoseButtonReturnsOcrTimeout() {
        // A deadline one second in the past makes the screen start already timed out.
        open(scannedIdCard(linkedMapOf("name" to "Wang Da-ming")), deadline = System.currentTimeMillis() - 1_000)
        compose.onNodeWithText("連線逾時").assertExists()
        compose.onNodeWithText("OK").performClick()
        finished().let {
            assertEquals(Activity.RESULT_CANCELED, it.code)
            assertTrue(it.failure is AuthMeResult.OCRTimeout)
        }
    }

    @Test
    fun okStaysDisabledUntilEveryRequiredFieldIsValidAndNeedsNoConfirmWhenNotAsked() {
        // address starts empty and no confirm is requested, so no confirm-scan call is expected.
        open(scannedIdCard(linkedMapOf("name" to "Wang Da-ming", "address" to "")), confirm = false)
        compose.onNodeWithText("Accept").assertIsNotEnabled()

        // Takes the second editable node, which relies on address following name in the map's
        // order.
        val address = compose.onAllNodes(hasSetTextAction())[1]
        address.performTextInput("Taipei")
        // Accept is asserted enabled only after the IME action, not after the text input alone.
        address.performImeAction()
        compose.onNodeWithText("Accept").assertIsEnabled()

        // Only requests made after this point are checked for a confirm call.
        val before = StandIn.server.requests.size
        compose.onNodeWithText("Accept").performClick()
        val back = finished()
        assertEquals(Activity.RESULT_OK, back.code)
        assertEquals("Taipei", back.data!!.castResult()!!.data["address"])
        assertFalse(StandIn.server.requests.drop(before).any { it.path.endsWith("/confirm-scan") })
    }

    @Test
    fun eachDocumentHasItsOwnDateRules() {
        val past = "19900102"
        // Example: in 2025 this gives "20270102", two years ahead.
        val future = "${Calendar.getInstance().get(Calendar.YEAR) + 2}0102"
        // Passports, resident cards and the other documents: eight AD digits, a future date only for expiry.
        for (rules in listOf(PassportRules(), ResidentCardRules(), ADDateFormatRules())) {
            assertEquals(8, rules.getMaxLength())
            assertEquals("YYYY/MM/DD", rules.getDatePattern())
            assertEquals("1990/01/02", rules.formatDate(past))
            assertTrue(rules.validateDate(past, "birthDate"))
            assertFalse(rules.validateDate(future, "birthDate"))
            assertTrue(rules.validateDate(future, "expiryDate"))
            // Month 13 fails validation.
            assertFalse(rules.validateDate("19901302", "birthDate"))
            // The AD rules give no placeholder for a stored date.
            assertNull(rules.getPlaceholder("1990/01/02"))
            assertFalse(rules.isOptional())
        }
        // ID cards: seven ROC digits, AD values shown and stored back through the ROC calendar.
        val idCard = IdCardRules()
        assertEquals(7, idCard.getMaxLength())
        // The seven ROC digits are split as YYY/MM/DD.
        assertEquals("084/06/28", idCard.formatDate("0840628"))
        assertTrue(idCard.validateDate("0840628", "dateOfBirth"))
        // Month 13 is also rejected in ROC form.
        assertFalse(idCard.validateDate("0841328", "dateOfBirth"))
        assertEquals("084/06/28", idCard.getPlaceholder("1995/06/28"))
        // Example: 084 + 1911 = 1995, so the stored value is back in AD form with slashes.
        assertEquals("1995/06/28", idCard.normalizeValue("084/06/28"))
        assertTrue(idCard.isOptional())
    }

    @Test
    fun dateAndGenderFieldsAreFoundByNameAndGendersShownInWords() {
        val rules = IdCardRules()
        assertTrue(rules.isDateField(Field(name = "dateOfIssue")))
        // "expiry" on its own counts as a date field.
        assertTrue(rules.isDateField(Field(name = "expiry")))
        // A name that does not mark a date still counts when the field carries a dateFormat.
        assertTrue(rules.isDateField(Field(name = "issued", dateFormat = "yyyy/MM/dd")))
        // A name that starts with "expiry" but goes on is not taken as a date, so matching is not
        // a plain prefix test.
        assertFalse(rules.isDateField(Field(name = "expiryCountry")))
        assertTrue(rules.isGenderField(Field(name = "sex")))
        assertEquals("男", rules.toDisplayGender("M"))
        assertEquals("女", rules.toDisplayGender("female"))
        // An empty gender shows a prompt text instead of a gender.
        assertEquals("請選擇", rules.toDisplayGender(""))
    }

    @Test
    fun fieldValidationFollowsMaxLengthRequiredAndRegex() {
        // fieldConfig must be set before validateField, because length and date checks come from
        // the rules.
        val vm = ResultViewModel().apply { fieldConfig = PassportRules() }
        val date = Field(name = "birthDate", required = true)
        // The first argument keys validationResults. Nine characters do not make a valid AD date.
        vm.validateField(0, date, "1990/01/0", null)
        assertFalse(vm.validationResults[0]!!.isValid)
        vm.validateField(0, date, "1990/01/02", null)
        // FieldValidation compares by the stored value and the validity flag.
        assertEquals(ResultViewModel.FieldValidation("1990/01/02", true), vm.validationResults[0])

        val optional = Field(name = "remarks", required = false, regex = "[A-Z]+")
        // An empty optional value is valid, even with a regex that would reject it.
        vm.validateField(1, optional, "", null)
        assertTrue(vm.validationResults[1]!!.isValid)
        vm.validateField(1, optional, "abc", null)
        assertFalse(vm.validationResults[1]!!.isValid)

        // A blank required value is invalid even when the caller says it is valid.
        vm.validateField(2, Field(name = "surname", required = true), " ", true)
        assertFalse(vm.validationResults[2]!!.isValid)
    }

    @Test
    fun theXmlResultScreenOpensWithItsListAndDoneReturnsTheResult() {
        val result = OCRResult(ScanType.TWN_IDCard, mutableMapOf("name" to "Wang Da-ming"), scanId = "s1")
        val intent = Intent(ApplicationProvider.getApplicationContext(), OCRResultActivity::class.java)
            .putExtra("DATA_RESULT", result).putExtra("R_T", System.currentTimeMillis() + 60_000)
            .putExtra("R_N_C", false).putExtra("request_code", 3)
        // setup() runs create, start and resume, so the list is laid out before it is read.
        val activity = Robolectric.buildActivity(OCRResultActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_ocr_result)
        // The fifteen ID card rows and the trailing space.
        assertEquals(16, list.adapter!!.itemCount)
        // Holder 0 exists only if the list has laid out its first row.
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Name", first.findViewById<android.widget.TextView>(R.id.txt_ocr_result_key).text.toString())
        assertEquals("Wang Da-ming", first.findViewById<android.widget.TextView>(R.id.txt_ocr_result_value).text.toString())

        // Done on the XML screen. R_N_C is false here, so no confirm is expected.
        activity.findViewById<android.view.View>(R.id.btn_ocr_done).performClick()
        // Waits up to five seconds for the activity to finish.
        val end = System.currentTimeMillis() + 5_000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // The shadow exposes the code and intent passed to setResult.
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("Wang Da-ming", shadow.resultIntent.castResult()!!.data["name"])
        // request_code 3 is echoed back, as on the Compose screen.
        assertEquals(3, shadow.resultIntent.getIntExtra("request_code", 0))
    }

    @Test
    fun aRecycledResultRowDoesNotKeepTheEditFieldOfTheRowTappedBefore() {
        val result = OCRResult(ScanType.TWN_IDCard, mutableMapOf("name" to "Wang Da-ming"), scanId = "s1")
        val intent = Intent(ApplicationProvider.getApplicationContext(), OCRResultActivity::class.java)
            .putExtra("DATA_RESULT", result).putExtra("R_T", System.currentTimeMillis() + 60_000)
        val activity = Robolectric.buildActivity(OCRResultActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_ocr_result)
        val holder = list.findViewHolderForAdapterPosition(0)!!
        val value = holder.itemView.findViewById<android.view.View>(R.id.txt_ocr_result_value)
        val edit = holder.itemView.findViewById<android.view.View>(R.id.et_ocr_result_value)
        // Tapping the value swaps it for the edit field in the same row.
        value.performClick()
        assertTrue(edit.isVisible && !value.isVisible)
        // the list scrolls and hands the holder to the next row
        list.adapter!!.bindViewHolder(holder, 1)
        // Rebinding the holder must restore the read-only view for the new row.
        assertTrue(!edit.isVisible && value.isVisible)
    }
}
