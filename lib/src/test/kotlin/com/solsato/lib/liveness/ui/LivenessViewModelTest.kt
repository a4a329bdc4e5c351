/*
 * Drives LivenessViewModel end to end against a StandInServer. Each test starts verification in
 * the view model's scope and waits for detectionActive. It then pushes LivenessFaces frames
 * through ProcessFrameLambda one at a time and waits on the view model's observable state for the
 * outcome. Server settings (shouldEncrypt, revokeTokens, livenessExpiresIn) select the success,
 * not-pass, encrypted, failure and timeout branches. The recorded request paths show which
 * endpoints were hit. All waiting goes through waitFor, which advances the main looper so posted
 * values land.
 */
package com.solsato.lib.liveness.ui

import android.graphics.Bitmap
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.lib.AuthMe
import com.solsato.lib.authmeConfig
import com.solsato.lib.authmeConfigReset
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper
import com.solsato.lib.liveness.LivenessFaces
import com.solsato.lib.liveness.LivenessUseCase
import com.solsato.lib.model.domain.ModelFactoryImpl
import com.solsato.lib.model.repository.ModelLocalDataSource
import com.solsato.lib.model.repository.ModelRepository
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executors

/**
 * J20 behind the licence gate: the view model with the use case, the stand-in engine and server,
 * fed frames as the screen's analyzer would.
 */
@RunWith(RobolectricTestRunner::class)
class LivenessViewModelTest {

    /**
     * Started afresh in each setUp and stopped in tearDown, so request lists never mix between
     * tests.
     */
    private lateinit var server: StandInServer
    private lateinit var viewModel: LivenessViewModel

    @Before
    fun setUp() {
        server = StandInServer().start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The reset comes first so only this test's hostUrl is in force when AuthMe.init and
        // refreshToken run below.
        authmeConfigReset()
        authmeConfig { hostUrl = server.url }
        AuthMe.init(context)
        // The token is issued by this test's server; revokeTokens later makes it stop being
        // accepted.
        AuthMe.refreshToken(server.issueToken())
        viewModel = LivenessViewModel()
        // The use case is assigned before any test calls start(), which is what launches
        // startVerifyCoroutine.
        viewModel.livenessUseCase = LivenessUseCase(
            previewSize = AuthmeSize(720, 1280),
            // A repository of its own, so the model list comes from this test's server.
            modelFactory = ModelFactoryImpl(ModelRepository(ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(context)))),
            executor = Executors.newSingleThreadExecutor()
        )
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun passingFaceEndsInLivenessSuccess() {
        start()
        // feed waits for each frame's job to complete, so frames reach the view model strictly in
        // list order.
        LivenessFaces.living().forEach { feed(it) }
        val result = waitFor { viewModel.finished.value }
        assertTrue(result is AuthMeResult.LivenessSuccess)
        assertNotNull((result as AuthMeResult.LivenessSuccess).bytes)
        // Only the plain endpoints are expected here; the encrypted test checks the opposite set.
        assertTrue(paths().any { it.endsWith("/liveness/frame-file") })
        assertTrue(paths().any { it.endsWith("/liveness/meta") })
    }

    @Test
    fun flatPictureEndsInLivenessNotPass() {
        start()
        LivenessFaces.flat().forEach { feed(it) }
        assertEquals(AuthMeResult.LivenessNotPass, waitFor { viewModel.finished.value })
    }

    @Test
    fun encryptedUploadsWhenTheServerAsks() {
        // The flag is set before start(); the asserts require both encrypted endpoints and neither
        // plain one.
        server.shouldEncrypt = true
        start()
        LivenessFaces.living().forEach { feed(it) }
        assertTrue(waitFor { viewModel.finished.value } is AuthMeResult.LivenessSuccess)
        assertTrue(paths().any { it.endsWith("/liveness/frame/encrypted") })
        assertTrue(paths().any { it.endsWith("/liveness/meta/encrypted") })
        assertTrue(paths().none { it.endsWith("/liveness/frame-file") || it.endsWith("/liveness/meta") })
    }

    @Test
    fun refusedVerifierLeavesTheScreenFree() {
        start()
        // The verifier is swapped in after start and refuses, so startUpload must back out without
        // sending anything.
        viewModel.verifier = { false }
        viewModel.startUpload()
        // Idling lets any state the refusal posted to the main looper land before isBusy is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, viewModel.isBusy.value)
        assertEquals(false, viewModel.uploading)   // a later startUpload is not ignored
    }

    @Test
    fun failedUploadLeavesTheScreenFree() {
        start()
        // The tokens are revoked after the session has started, so it is the later uploads that
        // are turned away. The flow must still reach the not-passed event with isBusy cleared.
        server.revokeTokens()
        LivenessFaces.flat().forEach { feed(it) }
        assertEquals(true, waitFor { viewModel._notPassedEvent.value })
        assertEquals(false, viewModel.isBusy.value)
    }

    @Test
    fun sessionExpiryRaisesTimeout() {
        server.livenessExpiresIn = 1
        start()
        // With an expiry of 1 and no frames fed, isTimeout must turn true. takeIf keeps waitFor
        // polling while the value is false or null.
        assertEquals(true, waitFor { viewModel.isTimeout.value?.takeIf { it } })
    }

    @Test
    fun cancelEndsWithTheCancelResult() {
        start()
        // CancelLambda is run in viewModelScope, as the cancel button would run it.
        viewModel.viewModelScope.launch { CancelLambda(viewModel)() }
        assertEquals(AuthMeResult.Liveness_Canceled_btn, waitFor { viewModel.finished.value })
        assertEquals(UiStatus.ErrorStatus, viewModel.resultState.value)
    }

    @Test
    fun modelsThatCannotBeFetchedFailTheCheck() {
        // Revoked before start, so fetching the models fails. The check below shows this happens
        // before any /liveness/init request is made.
        server.revokeTokens()
        viewModel.viewModelScope.launch { viewModel.startVerifyCoroutine() }
        assertEquals(true, waitFor { viewModel.liveFailedState.value.takeIf { it } })
        assertTrue(paths().none { it.endsWith("/liveness/init") })
    }

    private fun start() {
        viewModel.viewModelScope.launch { viewModel.startVerifyCoroutine() }
        // waitFor returns only on a non-null value, and takeIf turns false into null, so this
        // blocks until detection is active.
        waitFor { viewModel.detectionActive.value.takeIf { it } }
    }

    /** What the screen does with each analyzer frame. */
    private fun feed(frame: Bitmap) {
        val job = viewModel.viewModelScope.launch { ProcessFrameLambda(viewModel, frame)() }
        // Waiting on the job's completion keeps one frame from overlapping the next.
        waitFor { job.isCompleted.takeIf { it } }
    }

    private fun paths() = server.requests.map { it.path }

    /**
     * Polls about every 105 ms for up to 20 s and returns the first non-null value. idleFor
     * advances main-looper time by 100 ms so delayed posts run, and the sleep gives the use case's
     * executor thread room to progress. A value first present on the fourth poll returns after
     * roughly 315 ms.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        // Reached only when value() stayed null for the full 20 s.
        throw AssertionError("timed out")
    }
}
