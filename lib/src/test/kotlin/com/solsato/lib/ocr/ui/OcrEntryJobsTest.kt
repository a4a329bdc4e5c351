/*
 * Covers the UI entry points of OCR under Robolectric. It checks which screen startOcr and the
 * deprecated start overloads launch and which VALUE_* extras they pass, and the document selector
 * and country screen. It also tests how DocumentSelectionViewModel builds steps and maps selector
 * options to scan types, and the result codes the guide screens return. A plain AppCompatActivity
 * with the library theme acts as host, and each launch is read back from the host's shadow.
 * OCRFactory.detector and the fraud-intro option are global and change routing, so clear() resets
 * both after every test.
 */
package com.solsato.lib.ocr.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solsato.lib.AuthMe
import com.solsato.lib.StandIn
import com.solsato.lib.nfc.NFCFlow
import com.solsato.lib.ocr.flow.OCRStep
import com.solsato.lib.ocr.flow.OCRStepList
import com.solsato.lib.ocr.flow.OCRStepType
import com.solsato.lib.ocr.flow.OCRStepType.*
import com.solsato.lib.ocr.template.ScanType
import com.solsato.lib.ocr.ui.extension.AuthmeOcrUI
import com.solsato.lib.ocr.ui.extension.OcrLaunchOptions
import com.solsato.lib.ocr.ui.extension.startOcr
import com.solsato.lib.ocr.ui.page.ocr.OCRActivity
import com.solsato.lib.ocr.ui.page.other.CountrySelectorActivity
import com.solsato.lib.ocr.ui.page.other.DocumentSelectionViewModel
import com.solsato.lib.ocr.ui.page.other.FeatureSelectionTask
import com.solsato.lib.ocr.ui.page.other.JPNThicknessGuideActivity
import com.solsato.lib.ocr.ui.page.other.OCRGuideActivity
import com.solsato.lib.ocr.ui.page.other.OCRSelectorActivity
import com.solsato.lib.ui.AuthMeFeature
import com.solsato.lib.ui.AuthmeUI
import com.solsato.lib.ui.authClientSetting
import com.solsato.lib.ui.view.ClOcrGroup
import com.solsato.lib.ui.view.ClOcrItemView
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.net.URLClassLoader
import java.util.Locale

/** J11 start OCR, J12 document selector, J13 guides. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class OcrEntryJobsTest {

    /** The plugin a host hands to OCRFactory.preparePlugin. */
    private val hostDetector = NFCFlow()

    /**
     * The activity is built lazily on first use inside a test, after signIn has run. The theme is
     * set before setup so the activity's views are inflated with it.
     */
    private val host: AppCompatActivity by lazy {
        Robolectric.buildActivity(AppCompatActivity::class.java)
            .also { it.get().setTheme(com.solsato.lib.ui.R.style.Theme_Solsato_NoActionBar) }.setup().get()
    }

    @Before
    fun signIn() {
        StandIn.signIn()
    }

    @After
    fun clear() {
        OCRFactory.detector = null
        AuthMe.uiOption.isFraudScanIntroPageEnabled = false
    }

    /**
     * Takes the next launch from the host shadow's queue, so consecutive calls read consecutive
     * launches.
     */
    private fun started(): Intent = shadowOf(host).nextStartedActivityForResult.intent

    /**
     * This gives null when the intent has no step list, such as a launch of the selector.
     */
    private fun Intent.steps() = getParcelableExtra<OCRStepList>("VALUE_STEP_LIST")?.steps?.map { it.type }

    private fun Intent.screen() = component?.className

    /**
     * Runs the main looper repeatedly until the condition holds or 10 s pass. Without a condition
     * it runs the full 10 s. It never fails by itself; the caller's next assertion does.
     */
    private fun idle(until: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
    }

    /**
     * Every options-built launch uses request code 7, which is why later tests expect 7 back from
     * the screens.
     */
    private fun options(of: OcrLaunchOptions.Builder.() -> Unit) = OcrLaunchOptions.Builder(7).apply(of).build()

    @Test
    fun startOcrWithoutStepsOpensTheSelectorWithTheExtrasItReads() {
        AuthmeUI.startOcr(host, options { needConfirm(false); resultEditable(false); waterMark(Uri.parse("file:///w.png")) })
        val intent = started()
        assertEquals(OCRSelectorActivity::class.java.name, intent.screen())
        assertFalse(intent.getBooleanExtra("VALUE_NEED_CONFIRM", true))
        assertFalse(intent.getBooleanExtra("VALUE_RESULT_EDITABLE", true))
        // The result page flag was not set in the options, and the extra comes out true.
        assertTrue(intent.getBooleanExtra("VALUE_DISPLAY_RESULT_PAGE", false))
        assertEquals(Uri.parse("file:///w.png"), intent.getParcelableExtra<Uri>("VALUE_WATER_MARK"))
        assertEquals(7, intent.getIntExtra("request_code", 0))
    }

    @Test
    fun startOcrRoutesByStepsDetectorAndFraudIntro() {
        val card = listOf(OCRStep(TWN_IDCard_Front, true))
        // Launches with the given steps and intro flag, and returns the class name of the screen
        // that opened.
        fun route(steps: List<OCRStep>, intro: Boolean = true): String? {
            AuthmeUI.startOcr(host, options { ocrStepList(steps); isFraudIntroEnable(intro) })
            return started().screen()
        }
        // Without a detector, a card step opens the scan screen directly.
        assertEquals(OCRActivity::class.java.name, route(card))
        OCRFactory.detector = hostDetector
        assertEquals(OCRActivity::class.java.name, route(card))           // the theme does not ask for the intro page
        AuthMe.uiOption.isFraudScanIntroPageEnabled = true
        // With a detector and the intro option both set, the same steps open the guide first.
        assertEquals(OCRGuideActivity::class.java.name, route(card))
        // The launch's own intro flag set to false skips the guide even then.
        assertEquals(OCRActivity::class.java.name, route(card, intro = false))
        // An NFC-only step list opens the scan screen even with the detector and intro option set.
        assertEquals(OCRActivity::class.java.name, route(listOf(OCRStep(JPN_MyNumberCard_NFC, true))))
        // An empty step list falls back to the selector.
        assertEquals(OCRSelectorActivity::class.java.name, route(emptyList()))
    }

    @Test
    fun scanTypeStartFormsCarryTheStepsOfThatDocument() {
        @Suppress("DEPRECATION")
        AuthmeUI.startOcr(host, true, false, true, ScanType.IDN_IDCard, null, 5)
        started().let {
            assertEquals(OCRActivity::class.java.name, it.screen())
            // The IDN ID card yields only its front step.
            assertEquals(listOf(IDN_IDCard_Front), it.steps())
            assertFalse(it.getBooleanExtra("VALUE_DISPLAY_RESULT_PAGE", true))
        }
        // the guide reads the same VALUE_* keys as the scan screen
        @Suppress("DEPRECATION")
        AuthmeOcrUI.start(host, false, true, true, ScanType.TWN_IDCard, Uri.parse("file:///m.png"), 6)
        started().let {
            assertEquals(OCRGuideActivity::class.java.name, it.screen())
            // The TWN ID card yields its front and back steps, and this overload opens the guide
            // first.
            assertEquals(listOf(TWN_IDCard_Front, TWN_IDCard_Back), it.steps())
            assertFalse(it.getBooleanExtra("VALUE_NEED_CONFIRM", true))
            assertEquals(Uri.parse("file:///m.png"), it.getParcelableExtra<Uri>("VALUE_WATER_MARK"))
        }
        @Suppress("DEPRECATION")
        OCRActivity.start(host, true, true, true, ScanType.Passport, null, 8)
        started().let {
            // The passport yields a single Passport_Front step, and the request code passes
            // through unchanged.
            assertEquals(listOf(Passport_Front), it.steps())
            assertEquals(8, it.getIntExtra("request_code", 0))
        }
        @Suppress("DEPRECATION")
        AuthmeOcrUI.start(host, requestCode = 9)
        // Given only a request code and no scan type, the overload opens the selector.
        assertEquals(OCRSelectorActivity::class.java.name, started().screen())
    }

    private fun openSelector(): OCRSelectorActivity {
        AuthmeUI.startOcr(host, options { needConfirm(false) })
        // The selector is built from the intent startOcr sent, so it reads the same extras and
        // request code 7.
        return Robolectric.buildActivity(OCRSelectorActivity::class.java, started()).setup().get()
    }

    private fun OCRSelectorActivity.optionTitles(): List<String> {
        val group = findViewById<ClOcrGroup>(R.id.clocr_group_ocr_selector)
        // The options load asynchronously, so the looper runs until the group has children.
        idle { group.childCount > 0 }
        return (0 until group.childCount).map { (group.getChildAt(it) as ClOcrItemView).txtTitle.text.toString() }
    }

    @Test
    fun selectorShowsTheCountryOptionsAndContinueStartsTheScanWithTheirSteps() {
        val server = StandIn.server
        // Sets the customer id and maps each event to "ocr-" plus its name. The token scope
        // asserted below is built from these two settings.
        authClientSetting { authParams(server.tokenUrl, "host-app", "secret", "c1"); onEvent { "ocr-${it.name}" } }
        val selector = openSelector()
        assertEquals(
            listOf("ID card", "Driving licence", "Health card", "Resident card", "Passport", "Passport (NFC chip)"),
            selector.optionTitles()
        )
        val next = selector.findViewById<View>(R.id.btn_ocr_selector_continue)
        // Continue stays disabled until an option is chosen.
        assertFalse(next.isEnabled)
        // Child 1 is the driving licence, following the title order checked above.
        selector.findViewById<ClOcrGroup>(R.id.clocr_group_ocr_selector).getChildAt(1).performClick()
        assertTrue(next.isEnabled)
        next.performClick()
        // The scan launch follows asynchronous work, so the looper runs until the selector has
        // started an activity.
        idle { shadowOf(selector).peekNextStartedActivityForResult() != null }
        val scan = shadowOf(selector).nextStartedActivityForResult.intent
        assertEquals(OCRActivity::class.java.name, scan.screen())
        assertEquals(listOf(TWN_DriverLicense_Front, TWN_DriverLicense_Back), scan.steps())
        assertFalse(scan.getBooleanExtra("VALUE_NEED_CONFIRM", true))
        // The last token issued has the scope built from customer id c1 and the event name: the
        // feature name DriverLicense becomes "ocr-DriverLicense".
        assertEquals("AuthmeServices customer_id:c1 event_name:ocr-DriverLicense", server.issuedTokens.last().scope)

        // what the scan screen returns goes to the host
        shadowOf(selector).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("VALUE_RESULT_DATA", "x"))
        // The selector passes the scan screen's result code on to the host, adds its own request
        // code 7, and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(selector).resultCode)
        assertEquals(7, shadowOf(selector).resultIntent.getIntExtra("request_code", 0))
        assertTrue(selector.isFinishing)
    }

    @Test
    fun selectorBackCancelsAndTheCountryScreenReturnsTheChosenCountry() {
        val selector = openSelector()
        @Suppress("DEPRECATION")
        selector.onBackPressed()
        // Back cancels, and the request code is still returned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selector).resultCode)
        assertEquals(7, shadowOf(selector).resultIntent.getIntExtra("request_code", 0))

        val countries = Robolectric.buildActivity(CountrySelectorActivity::class.java).setup().get()
        val list = countries.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_ocr_selector_country)
        // RecyclerView binds view holders only after a layout, and the tall size makes sure
        // position 1 is bound.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        assertEquals(12, list.adapter!!.itemCount)
        val japan = list.findViewHolderForAdapterPosition(1)!!.itemView as TextView
        // Position 1 shows Japan under its locale display name.
        assertEquals(Locale("", "JP").displayCountry, japan.text)
        japan.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(countries).resultCode)
        // The country screen returns the three-letter code and the index of the row that was
        // clicked.
        assertEquals("JPN", shadowOf(countries).resultIntent.getStringExtra("selected_country"))
        assertEquals(1, shadowOf(countries).resultIntent.getIntExtra("selected_country_index", -1))
    }

    @Test
    fun aChosenCountryReloadsTheOptionsOfThatCountry() {
        val selector = openSelector()
        // Clicking the country row opens the country selector for a result.
        selector.findViewById<View>(R.id.txt_ocr_selector_country_item).performClick()
        val pick = shadowOf(selector).nextStartedActivityForResult
        assertEquals(CountrySelectorActivity::class.java.name, pick.intent.screen())
        // Feeds back USA at index 2 as if the user had picked it.
        shadowOf(selector).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().putExtra("selected_country", "USA").putExtra("selected_country_index", 2))
        // The options reload asynchronously, so the looper runs until the five USA options are
        // shown.
        idle { selector.optionTitles().size == 5 }
        assertEquals(listOf("ID card", "ID card", "Driving licence", "Passport", "Passport (NFC chip)"), selector.optionTitles())
        assertEquals(Locale("", "US").displayCountry, selector.findViewById<TextView>(R.id.txt_ocr_selector_country_item).text)
    }

    @Test
    fun aCountryUsedBeforeTheListsStandsInThem() {
        // a loader of its own, so that Japan is the first of the countries to be initialised
        fun root(path: String) = URL(javaClass.classLoader!!.getResource(path)!!.toString().removeSuffix(path))
        // This class loader has no parent and only the roots of the library classes and the Kotlin
        // runtime, so Country and Japan are loaded and initialised anew in it.
        val loader = URLClassLoader(arrayOf(root("com/solsato/lib/ocr/ui/data/model/Country.class"), root("kotlin/Lazy.class")), null)
        // Class.forName with initialize set to true runs Japan's static initialisation before
        // anything touches the Country companion.
        val japan = Class.forName("com.solsato.lib.ocr.ui.data.model.Japan", true, loader).getField("INSTANCE").get(null)
        val lists = loader.loadClass("com.solsato.lib.ocr.ui.data.model.Country").getField("Companion").get(null)
        // Reflection is needed because classes from the other loader are not the test's own
        // Country type.
        val normal = lists.javaClass.getMethod("getNormal").invoke(lists) as List<*>
        assertEquals(12, normal.size)
        // The list holds the same Japan instance and no null entry, even though Japan was
        // initialised first.
        assertTrue(japan in normal && null !in normal)
    }

    @Test
    fun stepsAreBuiltPerCountryAndDocument() {
        val model = DocumentSelectionViewModel()
        // The feature defaults to IDCard, so only the passport-feature case below passes one.
        fun steps(type: ScanType, feature: AuthMeFeature = AuthMeFeature.IDCard) = model.buildSteps(type, feature).map { it.type }
        assertEquals(listOf(TWN_IDCard_Front, TWN_IDCard_Back), steps(ScanType.TWN_IDCard))
        assertEquals(listOf(Passport_Front), steps(ScanType.Passport))
        assertEquals(listOf(JPN_MyNumberCard_Front, JPN_MyNumberCard_Thickness, JPN_MyNumberCard_Back), steps(ScanType.JPN_IDCard))
        assertEquals(listOf(IDN_IDCard_Front), steps(ScanType.IDN_IDCard))
        // With the Passport feature, the IDN ID card also gets its back step.
        assertEquals(listOf(IDN_IDCard_Front, IDN_IDCard_Back), steps(ScanType.IDN_IDCard, AuthMeFeature.Passport))
        assertEquals(listOf(GBR_DriverLicense_Front, GBR_DriverLicense_Back), steps(ScanType.GBR_DriverLicense))
        assertEquals(listOf(USA_IDCard_Front), steps(ScanType.USA_IDCard))
        assertEquals(listOf(USA_DriverLicense_Front), steps(ScanType.USA_DriverLicense))
        // TWN_ExitEntryPermit yields no steps.
        assertEquals(emptyList<OCRStepType>(), steps(ScanType.TWN_ExitEntryPermit))
        OCRFactory.detector = hostDetector
        // With a detector set, the TWN ID card gains a leading anti-fraud step, the passport gains
        // an NFC step, and the JPN resident card is reduced to its NFC step.
        assertEquals(listOf(TWN_IDCard_AntiFraud, TWN_IDCard_Front, TWN_IDCard_Back), steps(ScanType.TWN_IDCard))
        assertEquals(listOf(Passport_Front, Passport_NFC), steps(ScanType.Passport))
        assertEquals(listOf(JPN_ResidentCard_NFC), steps(ScanType.JPN_ResidentCard))
    }

    @Test
    fun eachSelectorPageResolvesItsOptionsToAScanType() {
        val model = DocumentSelectionViewModel()
        fun chosen(page: Int, option: Int): ScanType? {
            // The page index selects the selector page, and the progress value is the chosen
            // option on that page.
            model.pageIndex = page
            model.progress.value = option
            var type: ScanType? = null
            // the task hands its choice over on the main thread, so it runs off it
            val job = GlobalScope.launch(Dispatchers.IO) { FeatureSelectionTask(model) { t, _ -> type = t }.execute() }
            // The looper keeps running while the job waits, so the task's handover on the main
            // thread can happen. The callback's type is read only after the job completes.
            idle { job.isCompleted }
            return type
        }
        // Page 0 option 2 is the TWN health card, which matches "Health card" at index 2 of the
        // selector's titles.
        assertEquals(ScanType.TWN_HealthCard, chosen(0, 2))
        assertEquals(ScanType.JPN_DriverLicense, chosen(1, 4))
        assertEquals(ScanType.USA_DriverLicense, chosen(2, 2))
        assertEquals(ScanType.IND_IDCard, chosen(3, 1))
        assertEquals(ScanType.HKG_DriverLicense, chosen(6, 0))
        assertEquals(ScanType.Passport, chosen(11, 1))
        assertNull(model.error.value)
        assertNull(chosen(0, 9))                             // no such option: the error is kept, nothing starts
        // The out-of-range option leaves an IndexOutOfBoundsException in the model's error.
        assertTrue(model.error.value is IndexOutOfBoundsException)
    }

    @Test
    fun guideNextOpensTheScanScreenWithTheFlagsAndSteps() {
        OCRFactory.detector = hostDetector
        // The detector and the intro option are both set so that startOcr opens the guide.
        AuthMe.uiOption.isFraudScanIntroPageEnabled = true
        val steps = listOf(OCRStep(TWN_IDCard_AntiFraud, true), OCRStep(TWN_IDCard_Front, true))
        AuthmeUI.startOcr(host, options { ocrStepList(steps); displayResultPage(false); waterMark(Uri.parse("file:///g.png")) })
        val guide = Robolectric.buildActivity(OCRGuideActivity::class.java, started()).setup().get()
        guide.findViewById<View>(R.id.btn_ocr_verify_next_step).performClick()
        val scan = shadowOf(guide).nextStartedActivityForResult.intent
        assertEquals(OCRActivity::class.java.name, scan.screen())
        assertEquals(steps.map { it.type }, scan.steps())
        assertFalse(scan.getBooleanExtra("VALUE_DISPLAY_RESULT_PAGE", true))
        // needConfirm was not set in the options, and the guide passes it on as true.
        assertTrue(scan.getBooleanExtra("VALUE_NEED_CONFIRM", false))
        assertEquals(Uri.parse("file:///g.png"), scan.getParcelableExtra<Uri>("VALUE_WATER_MARK"))
        // Request code 7 from the options builder passes through the guide to the scan screen.
        assertEquals(7, scan.getIntExtra("request_code", 0))
        // The guide forwards the scan screen's result code and extras to its own caller, then
        // finishes.
        shadowOf(guide).receiveResult(scan, Activity.RESULT_CANCELED, Intent().putExtra("k", "v"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).resultCode)
        assertEquals("v", shadowOf(guide).resultIntent.getStringExtra("k"))
        assertTrue(guide.isFinishing)
    }

    @Test
    fun thicknessGuideReturnsItsCloseAndNextCodes() {
        // Pairs each button with the result code it must set. A fresh guide is built per button
        // because each click finishes the activity.
        for ((button, code) in listOf(R.id.img_thickness_close to 12345, R.id.btn_thickness_guide_next_step to 56789)) {
            val guide = Robolectric.buildActivity(JPNThicknessGuideActivity::class.java, Intent().putExtra("request_code", 4)).setup().get()
            guide.findViewById<View>(button).performClick()
            assertEquals(code, shadowOf(guide).resultCode)
            // The request code from the launching intent, 4, is echoed back in the result.
            assertEquals(4, shadowOf(guide).resultIntent.getIntExtra("request_code", 0))
            assertTrue(guide.isFinishing)
        }
    }
}
