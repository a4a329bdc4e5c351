/*
 * Drives the library's UI entry points and shared screens under Robolectric against the server
 * returned by StandIn.signIn. The token tests configure authClientSetting, call
 * AuthmeUI.selectFeature, and then read which token the server issued and which Authorization
 * header a later request carries. The screen tests open activities through open and click their
 * buttons. They then check the result code, whether the activity is finishing and the extras it
 * returned. The last test inflates the shared layouts and widgets directly.
 */
package com.solsato.lib.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.test.core.app.ApplicationProvider
import com.solsato.lib.AuthMe
import com.solsato.lib.StandIn
import com.solsato.lib.repository.PersonalInformationRequest
import com.solsato.lib.ui.common.AuthmeActivityBase
import com.solsato.lib.ui.common.ConfirmPhotoActivity
import com.solsato.lib.ui.common.setAuthmeResult
import com.solsato.lib.ui.common.showAuthmeAlert
import com.solsato.lib.ui.utils.LoadingUtils
import com.solsato.lib.ui.view.BaseBToolbar
import com.solsato.lib.ui.view.ClOcrGroup
import com.solsato.lib.ui.view.ClOcrItemView
import com.solsato.lib.utils.UIOptionUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UiCommonJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs after each test and drains work still posted to the main looper, such as dialog
     * dismissals or click handlers, so it does not spill into the next test.
     */
    @After
    fun idle() = ShadowLooper.idleMainLooper()

    /** The Authorization header of the next request the library makes. */
    private fun nextAuthorization(): String? = runBlocking {
        // Any request will do here; getUiTheme is used only because it makes a call that the
        // server records.
        AuthMe.getUiTheme("theme-mobile")
        // The header of the most recent recorded request shows which token the library sends at
        // that moment.
        StandIn.server.requests.last().authorization
    }

    /**
     * The theme is set on the bare instance before setup runs onCreate, so layouts inflated there
     * resolve against it.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { it.get().setTheme(R.style.Theme_Solsato_NoActionBar) }.setup().get()

    @Test
    fun selectFeatureFetchesAClientCredentialsTokenThatLaterRequestsCarry() = runBlocking {
        val server = StandIn.signIn()
        authClientSetting {
            authParams(server.tokenUrl, "host-app", "secret", "c1")
            // The scope carries whatever onEvent returns for the feature, so Passport becomes
            // event_name:scan-Passport.
            onEvent { feature -> "scan-${feature.name}" }
        }
        AuthmeUI.selectFeature(AuthMeFeature.Passport)
        val issued = server.issuedTokens.last()
        assertEquals("host-app", issued.clientId)
        // The scope joins the customer id from authParams and the event name in the fixed format
        // asserted here.
        assertEquals("AuthmeServices customer_id:c1 event_name:scan-Passport", issued.scope)
        assertEquals("Bearer ${issued.token}", nextAuthorization())
    }

    @Test
    fun selectFeatureTakesTheTokenFromOnToken() = runBlocking {
        val server = StandIn.signIn()
        val token = server.issueToken("host-backend")
        var asked: AuthMeFeature? = null
        // With onToken, the library takes the host's token for the feature instead of fetching
        // one, and it records which feature was asked.
        authClientSetting { onToken { feature -> asked = feature; token } }
        AuthmeUI.selectFeature(AuthMeFeature.DriverLicense)
        assertEquals(AuthMeFeature.DriverLicense, asked)
        assertEquals("Bearer $token", nextAuthorization())
    }

    @Test
    fun scopeFallsBackToTheDefaultEventAndAFailedRequestKeepsTheToken() = runBlocking {
        val server = StandIn.signIn()
        val before = nextAuthorization()
        // When onEvent returns null, the scope falls back to event_name:default, as the next
        // assertion checks.
        authClientSetting { authParams(server.tokenUrl, "host-app", "secret", "c2"); onEvent { null } }
        AuthmeUI.selectFeature(AuthMeFeature.IDCard)
        assertEquals("AuthmeServices customer_id:c2 event_name:default", server.issuedTokens.last().scope)
        val fetched = nextAuthorization()
        // A new token was fetched, so the header differs from the one the sign-in left in place.
        assertTrue(fetched != before)

        // a blank secret is refused (401): no token, and the one in use stays
        authClientSetting { authParams(server.tokenUrl, "host-app", "", "c2"); onEvent { "x" } }
        AuthmeUI.selectFeature(AuthMeFeature.IDCard)
        // The refused fetch leaves the previous token in use rather than clearing it.
        assertEquals(fetched, nextAuthorization())
    }

    @Test
    fun builderRefusesBrokenCallbackSetups() {
        // Each case must fail with IllegalStateException specifically; any other exception, or
        // none, fails the test.
        fun refused(block: () -> Unit) = assertTrue(runCatching(block).exceptionOrNull() is IllegalStateException)
        // Mixing onEvent and onToken is refused in either order.
        refused { AuthClientSetting.Builder().onEvent { "e" }.onToken { "t" } }
        refused { AuthClientSetting.Builder().onToken { "t" }.onEvent { "e" } }
        // Once build has run, the builder accepts no further callbacks.
        refused { AuthClientSetting.Builder().apply { onToken { "t" }; build() }.onToken { "u" } }
        refused { AuthClientSetting.Builder().apply { onToken { "t" }; build() }.onEvent { "e" } }
        // An empty setup is refused, and so is either half of the client-credentials pair
        // (authParams, onEvent) on its own.
        refused { authClientSetting { this } }
        refused { authClientSetting { authParams("http://127.0.0.1/", "id", "secret", "c") } }
        refused { authClientSetting { onEvent { "e" } } }
    }

    @Test
    fun agreementScreenShowsThePageAndReturnsTheDecision() {
        val server = StandIn.signIn()
        val host = open(AppCompatActivity::class.java)
        // Each pass starts a fresh screen, once for consent and once for reject, each with its
        // expected result code.
        for ((button, code) in listOf(R.id.btn_consent to Activity.RESULT_OK, R.id.btn_reject to Activity.RESULT_CANCELED)) {
            AgreementActivity.start(host, 41, server.agreementUrl)
            // start launches for a result, so the request code 41 must come back on the recorded
            // launch.
            val started = shadowOf(host).nextStartedActivityForResult
            assertEquals(41, started.requestCode)
            // The recorded intent is opened as the real screen, so it gets exactly the extras that
            // start put in.
            val screen = open(AgreementActivity::class.java, started.intent)
            assertEquals(server.agreementUrl, shadowOf(screen.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            screen.findViewById<View>(button).performClick()
            assertEquals(code, shadowOf(screen).resultCode)
            assertTrue(screen.isFinishing)
            // Logging the decision echoes the consent flag with the same agreement URL, and the
            // server accepts it.
            assertEquals(true, AuthMe.logAgreement(PersonalInformationRequest(code == Activity.RESULT_OK, server.agreementUrl)))
        }
    }

    @Test
    fun confirmPhotoShowsThePhotoAndReturnsDoneOrRedo() {
        val file = File(context.cacheDir, "confirm.png")
        // A 40×30 PNG in the cache directory gives the screen a real file to decode.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        for ((button, code) in listOf(R.id.btn_done to Activity.RESULT_OK, R.id.btn_redo to Activity.RESULT_CANCELED)) {
            // The Uri is parsed from a plain path with no scheme.
            val screen = open(ConfirmPhotoActivity::class.java, ConfirmPhotoActivity.getStartIntent(context, Uri.parse(file.path)))
            assertNotNull(screen.findViewById<ImageView>(R.id.image_view).drawable)
            screen.findViewById<View>(button).performClick()
            assertEquals(code, shadowOf(screen).resultCode)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun resultsEchoTheRequestCode() {
        val screen = open(AuthmeActivityBase::class.java, Intent(context, AuthmeActivityBase::class.java).putExtra("request_code", 7))
        // The toolbar is built with its bbt_buttonType attribute set to "3", and its close button
        // is then found by id.
        val toolbar = BaseBToolbar(screen, Robolectric.buildAttributeSet().addAttribute(R.attr.bbt_buttonType, "3").build())
        toolbar.findViewById<View>(R.id.btn_base_b_close).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        // Closing returns RESULT_CANCELED with the request_code extra set to the 7 from the launch
        // intent.
        assertEquals(7, shadowOf(screen).resultIntent.getIntExtra("request_code", 0))

        (screen as Activity).setAuthmeResult(9, Activity.RESULT_OK, Intent().putExtra("kept", true))
        assertEquals(9, shadowOf(screen).resultIntent.getIntExtra("request_code", 0))
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra("kept", false))
    }

    @Test
    fun sharedPiecesBindAsTheScreensUseThem() {
        val screen = open(AppCompatActivity::class.java)
        val inflater = LayoutInflater.from(screen)
        val parent = ConstraintLayout(screen)
        inflater.inflate(R.layout.popup_view, parent, true)
        val popup = parent.findViewById<ConstraintLayout>(R.id.popup_view)
        UIOptionUtils.setupPopupView(popup)
        // The popup width is the screen width times the popupView.width fraction, truncated by
        // toInt; a 1080 px screen with 0.8 gives 864.
        assertEquals((screen.resources.displayMetrics.widthPixels * AuthMe.uiOption.popupView.width).toInt(), popup.layoutParams.width)

        val loading = inflater.inflate(R.layout.view_loading, null)
        LoadingUtils.setupLoadingView(loading)
        assertEquals(View.VISIBLE, loading.findViewById<View>(R.id.conic_progress_bar).visibility)

        var confirmed = false
        val dialog = showAuthmeAlert(screen, R.string.sdk_general_error_alert_offline, R.string.sdk_general_error_alert_serverError) { confirmed = true }
        dialog.findViewById<View>(R.id.btn_dialog_confirm)!!.performClick()
        // Confirming runs the callback and also dismisses the dialog.
        assertTrue(confirmed && !dialog.isShowing)

        // the group keeps one item checked and reports the item's id
        val group = ClOcrGroup(screen)
        // The ids 100 and 101 are what the listener reports.
        val items = List(2) { i -> ClOcrItemView(screen).also { it.id = 100 + i; group.addView(it) } }
        var checkedId = 0
        group.setOnCheckedChangeListener { _, id -> checkedId = id }
        items[0].check(true)
        items[1].check(true)
        // Checking the second item unchecks the first, and the listener sees the id of the item
        // now checked.
        assertEquals(101, checkedId)
        assertFalse(items[0].isCheck())
        // An unchecked item also disables its title.
        assertFalse(items[0].txtTitle.isEnabled)
    }
}
