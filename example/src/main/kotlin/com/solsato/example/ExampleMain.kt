/*
 * Runs the example host app under Robolectric from a plain main method. main passes the chosen
 * screen through a system property into a JUnit run. ExampleRun starts StandInServer, launches
 * HostActivity with the server URLs and screen name, and waits until the host either finishes or
 * starts a screen for a result. It then builds that screen itself, drives it, and feeds its result
 * back. Robolectric does not pass results between activities built separately, so each driver
 * reads the result code and intent off the started screen's shadow and calls receiveResult on the
 * caller's shadow.
 */
package com.solsato.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.solsato.lib.liveness.ui.LivenessActivity
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.flow.OCRStepList
import com.solsato.lib.ocr.ui.page.ocr.OCRActivity
import com.solsato.lib.ocr.ui.page.other.OCRSelectorActivity
import com.solsato.lib.ui.AgreementActivity
import com.solsato.lib.ui.R
import com.solsato.lib.ocr.ui.R as OcrR
import com.solsato.lib.ui.common.ConfirmPhotoActivity
import com.solsato.lib.ui.view.ClOcrGroup
import com.solsato.lib.ui.view.ClOcrItemView
import com.solsato.stub.server.StandInServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog

/** Starts the stand-in server and runs [HostActivity] under Robolectric: `main(screen)`, screen `agreement`, `photo`, `liveness` or `ocr`. */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    // ExampleRun reads the screen back from this property inside the test, because JUnitCore
    // passes no arguments. With no argument the value is empty, which falls to HostActivity's else
    // branch and finishes without opening anything.
    System.setProperty("example.screen", args.firstOrNull() ?: "")
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 0 only when the run succeeded, otherwise 1.
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // The server starts before the intent is built because its URLs go into the extras; the
        // finally block stops it even when a wait or check throws.
        val server = StandInServer().start()
        try {
            val intent = Intent(ApplicationProvider.getApplicationContext(), HostActivity::class.java)
                .putExtra(HostActivity.EXTRA_HOST_URL, server.url).putExtra(HostActivity.EXTRA_TOKEN_URL, server.tokenUrl)
                .putExtra(HostActivity.EXTRA_PAGE_URL, server.agreementUrl)
                .putExtra(HostActivity.EXTRA_SCREEN, System.getProperty("example.screen"))
            // setup() runs the host through create, start and resume. Its onCreate only launches a
            // coroutine to sign in and fetch the theme, so the screen starts later and has to be
            // waited for.
            val activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
            ShadowLog.getLogsForTag("AuthMeInit").forEach { println("log ${it.tag}: ${it.msg}") }
            // peek does not consume the started intent; the next line takes it, and gets null when
            // the host finished without starting anything.
            awaitOn { activity.done || shadowOf(activity).peekNextStartedActivity() != null }
            shadowOf(activity).nextStartedActivityForResult?.let { drive(activity, it) }
            awaitOn { activity.done }
            // awaitOn gives up quietly after its deadline, so this check is what fails the run
            // when the host never got its result.
            check(activity.done) { "the host did not finish" }
        } finally {
            server.stop()
        }
    }

    /**
     * The document selector: prints its options, picks the first and taps Continue; the scan screen it opens
     * returns what the licence check gives, which the selector hands back to the host.
     */
    private fun driveOcr(host: HostActivity, started: ShadowActivity.IntentForResult) {
        val selector = Robolectric.buildActivity(OCRSelectorActivity::class.java, started.intent).setup().get()
        val group = selector.findViewById<ClOcrGroup>(OcrR.id.clocr_group_ocr_selector)
        // The selector fills its option list asynchronously, so it has to be waited on before any
        // child is read.
        awaitOn { group.childCount > 0 }
        val options = (0 until group.childCount).map { (group.getChildAt(it) as ClOcrItemView).txtTitle.text }
        println("selector shows ${selector.findViewById<TextView>(OcrR.id.txt_ocr_selector_country_item).text}: $options")
        (group.getChildAt(0) as ClOcrItemView).performClick()
        val next = selector.findViewById<TextView>(OcrR.id.btn_ocr_selector_continue)
        println("pick '${options.first()}', tap '${next.text}'")
        next.performClick()
        // Tapping Continue starts the scan screen from inside the selector, so the started intent
        // must be waited for before it is taken.
        awaitOn { shadowOf(selector).peekNextStartedActivityForResult() != null }
        val scan = shadowOf(selector).nextStartedActivityForResult
        // The step list travels as a parcelable extra and is read here only to print its step
        // types.
        val steps = scan.intent.getParcelableExtra<OCRStepList>(OCRActivity.VALUE_STEP_LIST)?.steps?.map { it.type }
        println("scan screen ${scan.intent.component?.shortClassName} with steps $steps")
        // The screen finishes in onCreate, so Android runs none of its later lifecycle steps.
        val ocr = Robolectric.buildActivity(OCRActivity::class.java, scan.intent).create().get()
        println("scan screen returns ${AuthMe.getAuthMeResult(shadowOf(ocr).resultIntent)?.javaClass?.simpleName}")
        // Order matters: the selector receives the scan result first, and only then does its own
        // result code and intent exist to pass on to the host.
        shadowOf(selector).receiveResult(scan.intent, shadowOf(ocr).resultCode, shadowOf(ocr).resultIntent)
        shadowOf(host).receiveResult(started.intent, shadowOf(selector).resultCode, shadowOf(selector).resultIntent)
    }

    private fun awaitOn(condition: () -> Boolean) {
        // Each round runs the main-looper tasks that are due, then sleeps 20 ms so background work
        // can progress, for at most 30 seconds.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Opens the screen the host started, prints what it shows, taps its OK button and hands the result back. */
    private fun drive(host: HostActivity, started: ShadowActivity.IntentForResult) {
        // Screens are routed by the started component's class name: the selector and liveness
        // screens have their own drivers.
        if (started.intent.component?.className == OCRSelectorActivity::class.java.name) return driveOcr(host, started)
        if (started.intent.component?.className == LivenessActivity::class.java.name) {
            // Activation is refused, so the licence gate ends the screen in onCreate (and a finished
            // activity goes straight to onDestroy): nothing to show or tap.
            val liveness = Robolectric.buildActivity(LivenessActivity::class.java, started.intent).create().get()
            println("liveness screen opened, finishing=${liveness.isFinishing}")
            shadowOf(host).receiveResult(started.intent, shadowOf(liveness).resultCode, shadowOf(liveness).resultIntent)
            return
        }
        // Any screen that is not the agreement screen is treated as the photo confirmation screen.
        val screen: Activity = if (started.intent.component?.className == AgreementActivity::class.java.name) {
            Robolectric.buildActivity(AgreementActivity::class.java, started.intent).setup().get().also {
                // The web view's last loaded URL is read from its Robolectric shadow, so it shows
                // which page was requested.
                println("agreement screen shows ${shadowOf(it.findViewById<WebView>(R.id.web_view)).lastLoadedUrl}")
            }
        } else {
            Robolectric.buildActivity(ConfirmPhotoActivity::class.java, started.intent).setup().get().also {
                // A non-null drawable shows that the image view decoded the file Uri it was given.
                println("photo screen shows ${started.intent.extras?.get("PHOTO_URI")}, image set=${it.findViewById<ImageView>(R.id.image_view).drawable != null}")
            }
        }
        // The button to tap depends on the screen type: consent on the agreement screen, done on
        // the photo screen.
        val ok = screen.findViewById<TextView>(if (screen is AgreementActivity) R.id.btn_consent else R.id.btn_done)
        println("tap '${ok.text}'")
        ok.performClick()
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    }
}
