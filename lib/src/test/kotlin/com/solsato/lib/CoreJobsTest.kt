/*
 * Tests the library's core calls against the shared StandInServer: configuration locking, init,
 * bearer tokens, theme fetch, consent logging, verification polling, log upload, model download
 * and caching, token-invalid observation, and typed results. Most tests begin with StandIn.signIn,
 * which resets the configuration, points it at the server and installs a freshly issued token.
 * Each test therefore starts signed in whatever ran before it. The After hook runs main-thread
 * posts that would otherwise be lost.
 */
package com.solsato.lib

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.test.core.app.ApplicationProvider
import com.solsato.enginelib.engine.CardOCRService
import com.solsato.lib.collectlog.CollectLogManager
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper
import com.solsato.lib.model.domain.ModelFactoryImpl
import com.solsato.lib.model.domain.ServiceModelType
import com.solsato.lib.model.repository.ModelLocalDataSource
import com.solsato.lib.model.repository.ModelMockDataSource
import com.solsato.lib.model.repository.ModelRepository
import com.solsato.lib.model.network.ModelResponse
import com.solsato.lib.model.network.VerificationStateException
import com.solsato.lib.ocr.extension.clearModel
import com.solsato.lib.ocr.extension.getCustomerState
import com.solsato.lib.model.network.GetOptionResponse
import com.solsato.lib.model.network.toGetOptionData
import com.solsato.lib.extension.getExpireMilliseconds
import com.solsato.lib.model.repository.ModelInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer
import okio.source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Runs what requests posted to the main thread; a post left queued would be dropped with the looper. */
    @After
    fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun configureLocksUntilReset() {
        authmeConfigReset()
        // After a reset, the first authmeConfig wins and the second is ignored, so the host stays
        // first.test and the full-frame flag set in the first call holds.
        authmeConfig { hostUrl = "http://first.test/"; isUploadFullFrameEnabled = true }
        authmeConfig { hostUrl = "http://second.test/" }
        assertEquals("http://first.test/", AuthMe.configuration.hostUrl)
        assertTrue(AuthMe.isFullFrameEnabled())

        authmeConfigReset()
        // Building through the builder applies and locks the configuration just as the DSL does,
        // so the later authmeConfig has no effect.
        AuthMeConfiguration.builder().hostUrl("http://built.test/").showStatement(true).build()
        assertEquals("http://built.test/", AuthMe.configuration.hostUrl)
        assertTrue(AuthMe.getShowStatement())
        authmeConfig { hostUrl = "http://ignored.test/" }
        assertEquals("http://built.test/", AuthMe.configuration.hostUrl)
    }

    @Test
    fun initBuildsClientInfoLogsTheRefusalAndPersistsTheLocale() {
        // Initialising without activation still marks the library initialised, but it leaves
        // activated false and logs the refusal under the AuthMeInit tag.
        AuthMe.init(context)
        assertTrue(AuthMe.isInitialized)
        assertFalse(AuthMe.activated)
        assertTrue(ShadowLog.getLogsForTag("AuthMeInit").any { it.msg.contains("not activated") })
        assertEquals("2.8.9", AuthMe.clientInfo.sdkVersion)
        // setLocale stores language and country in the AuthmeLocaleSettings preferences;
        // Locale.JAPAN gives ja and JP.
        AuthMe.setLocale(Locale.JAPAN)
        val prefs = context.getSharedPreferences("AuthmeLocaleSettings", Context.MODE_PRIVATE)
        assertEquals("ja", prefs.getString("language", null))
        assertEquals("JP", prefs.getString("country", null))
    }

    @Test
    fun tokenIsSentWithOneBearerPrefix() = runBlocking {
        val server = StandIn.signIn()
        val token = server.issueToken()
        AuthMe.refreshToken(token)
        AuthMe.getUiTheme("theme-mobile")
        // The library adds the Bearer prefix to a bare token, and the second pair of calls shows a
        // token that already has it is not prefixed twice.
        assertEquals("Bearer $token", server.requests.last().authorization)
        AuthMe.refreshToken("Bearer $token")
        AuthMe.getUiTheme("theme-mobile")
        assertEquals("Bearer $token", server.requests.last().authorization)

        // a signed token's payload is base64url: "??>" encodes with a '-'
        val payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":1500,\"sub\":\"??>\"}".toByteArray())
        // Only the middle segment carries exp, which is in seconds: 1500 × 1000 gives 1_500_000
        // milliseconds.
        assertEquals(1_500_000L, "e30.$payload.c2ln".getExpireMilliseconds())
    }

    @Test
    fun themeIsFetchedAndFailuresFallBack() = runBlocking {
        StandIn.signIn()
        AuthMe.getOption()
        val fetched = AuthMe.uiOption
        // The fetched theme must differ from the defaults converted from an empty
        // GetOptionResponse, which shows a real theme arrived.
        assertNotEquals(GetOptionResponse().toGetOptionData(), fetched)

        // an unknown theme keeps the previous config
        AuthMe.getUiTheme("no-such-theme")
        // assertSame checks the very same instance is kept, not an equal copy.
        assertSame(fetched, AuthMe.uiOption)

        // with no previous config a failure falls back to the defaults
        AuthMe.originalUiOptionResponse = null
        AuthMe.getUiTheme("no-such-theme")
        assertEquals(GetOptionResponse().toGetOptionData(), AuthMe.uiOption)
    }

    @Test
    fun consentIsLogged() {
        StandIn.signIn()
        // A consent with a terms URL is accepted, while the same consent with an empty URL gives
        // false.
        assertTrue(AuthMe.logAgreement(com.solsato.lib.repository.PersonalInformationRequest(true, "https://terms.test/")))
        assertFalse(AuthMe.logAgreement(com.solsato.lib.repository.PersonalInformationRequest(true, "")))
    }

    @Test
    fun verificationStateIsPolledUntilDecided() = runBlocking {
        val server = StandIn.signIn()
        // The server answers these states in turn; Incomplete keeps the polling going, and
        // Rejected:IDT004 splits into a state and a code.
        server.setVerificationStates("Incomplete", "Incomplete", "Rejected:IDT004")
        val polls = server.requests.size
        val state = AuthMe.getCustomerState(waitingTime = 0, retryTimes = 5)
        assertEquals("Rejected" to "IDT004", state.state to state.code)
        // Exactly three polls: two Incomplete answers and the deciding one, so polling stops at
        // the first decided state even though five tries were allowed.
        assertEquals(polls + 3, server.requests.size)

        AuthMe.refreshToken(server.issueToken())
        // A 500 answer ends the polling with a VerificationStateException that carries the API
        // error.
        server.setVerificationStates("500")
        val error = runCatching { AuthMe.getCustomerState(waitingTime = 0) }.exceptionOrNull()
        assertTrue(error is VerificationStateException && error.apiError != null)

        // a caller that stops waiting cancels the polling; no verification error reaches its scope
        AuthMe.refreshToken(server.issueToken())
        server.setVerificationStates("Incomplete")
        val before = server.requests.size
        // The job is launched on IO so the runBlocking thread stays free to watch the request
        // count and cancel it.
        val polling = launch(Dispatchers.IO) { AuthMe.getCustomerState(waitingTime = 60) }
        // Waiting for the first poll to arrive makes the cancel land while polling is under way.
        while (server.requests.size == before) delay(10)
        polling.cancelAndJoin()
        assertTrue(polling.isCancelled)
    }

    @Test
    fun logIsUploadedWithMetadata() {
        val server = StandIn.signIn()
        CollectLogManager.sendLog("scan failed", "trace")
        val deadline = System.currentTimeMillis() + 5000
        // sendLog uploads in the background, so the test polls for up to 5 seconds and runs
        // main-thread posts between checks.
        while (server.receivedLogs.none { it.message == "scan failed" } && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
        val log = server.receivedLogs.first { it.message == "scan failed" }
        assertEquals("trace", log.stackTrace)
        assertEquals("SDK 2.8.9", log.metadata["sdkVersion"])
    }

    @Test
    fun modelsAreDownloadedOnceThenReused() = runBlocking {
        val server = StandIn.signIn()
        val repository = ModelRepository.getRepository(context).getOrThrow()
        // Clearing the stored models first makes the download count start from nothing.
        repository.clearModel()
        val factory = ModelFactoryImpl(repository)
        val infos = factory.prepare(ServiceModelType.OCR)
        val downloads = server.requests.count { it.path.endsWith("/file") }
        assertTrue(downloads >= infos.size && infos.isNotEmpty())

        assertEquals(infos, factory.prepare(ServiceModelType.OCR))
        // The second prepare gives equal infos and makes no new file requests, so the stored
        // copies are reused.
        assertEquals(downloads, server.requests.count { it.path.endsWith("/file") })
        val service = factory.createModel(ServiceModelType.OCR, infos)
        assertTrue(service is CardOCRService && service.modelPath.all { File(it).exists() })

        AuthMe.clearModel()
        // clearModel deletes the files the service was built on.
        assertTrue(service.modelPath.none { File(it).exists() })

        // a download that breaks off leaves no model file to be taken for a whole one
        val local = ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(context))
        val info = ModelInfo("card", 1, 0)
        val broken = object : java.io.InputStream() {
            var sent = 0
            // The stream gives 10,000 bytes, then throws, as a dropped connection would.
            override fun read(): Int = if (sent++ < 10_000) 7 else throw java.io.IOException("connection reset")
        }
        local.saveModelToLocal(broken.source().buffer().asResponseBody(), info)
        // saveModelToLocal returns normally here, but the local check must not report the partial
        // file as a present model.
        assertFalse(local.checkLocalModels(listOf(info)))
    }

    @Test(expected = AuthMeResult.DownloadModelException::class)
    fun aModelThatCannotBeFetchedFailsThePreparation() = runBlocking<Unit> {
        AuthMe.setCustomModelList(listOf(ModelResponse("absent", "1.0", "offline")))
        // The repository is built over ModelMockDataSource, and the absent model exists nowhere
        // locally, so prepare throws DownloadModelException.
        val offline = ModelRepository(ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(context)), ModelMockDataSource())
        ModelFactoryImpl(offline).prepare(ServiceModelType.NONE(listOf(com.solsato.enginelib.engine.ModelVersion("absent", 1))))
    }

    @Test
    fun unauthorisedAnswerReachesObserveValidToken() = runBlocking {
        val server = StandIn.signIn()
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup because an AppCompatActivity needs an AppCompat theme when
        // it is created.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        val activity = controller.setup().get()
        var invalid = false
        AuthMe.observeValidToken(activity, Observer { invalid = it })
        // A token the server never issued draws an unauthorised answer, which reaches the observer
        // only after the main looper runs.
        AuthMe.refreshToken("revoked")
        AuthMe.getUiTheme("theme-mobile")
        ShadowLooper.idleMainLooper()
        assertTrue(invalid)
        // Clearing the error sets the observed value back to false.
        AuthMe.clearAccessTokenError()
        ShadowLooper.idleMainLooper()
        assertFalse(invalid)
        // The library is left holding a valid token.
        AuthMe.refreshToken(server.issueToken())
    }

    @Test
    fun resultIsReadBackTyped() {
        // The cast selects the Parcelable overload of putExtra; an intent without the extra reads
        // back as null.
        val intent = Intent().putExtra(AuthMe.VALUE_RESULT_DATA, AuthMeResult.OCRTimeout as android.os.Parcelable)
        assertSame(AuthMeResult.OCRTimeout, AuthMe.getAuthMeResult(intent))
        assertNull(AuthMe.getAuthMeResult(Intent()))
    }
}
