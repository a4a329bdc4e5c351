/*
 * Runs LivenessUseCase end to end against StandInServer. create and start must both succeed before
 * any frames or polls. While nothing has been uploaded, getLivenessResult polls the result path
 * three times and then returns a result with a null state. After two open-mouth frames complete
 * the first stage, one more poll finds the result Done and passing.
 */
package com.solsato.lib.liveness

import androidx.test.core.app.ApplicationProvider
import com.solsato.enginelib.model.AuthmeSize
import com.solsato.lib.AuthMe
import com.solsato.lib.authmeConfig
import com.solsato.lib.authmeConfigReset
import com.solsato.lib.common.DefaultAuthMeModelPreferencesHelper
import com.solsato.lib.model.domain.ModelFactoryImpl
import com.solsato.lib.model.repository.ModelLocalDataSource
import com.solsato.lib.model.repository.ModelRepository
import com.solsato.stub.server.StandInServer
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class LivenessUseCaseTest {

    @Test
    fun resultIsPolledUntilDoneAndGivenUpAfterThreeTries() = runTest {
        val server = StandInServer().start()
        try {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            authmeConfigReset()
            authmeConfig { hostUrl = server.url }
            AuthMe.init(context)
            AuthMe.refreshToken(server.issueToken())
            val useCase = LivenessUseCase(
                previewSize = AuthmeSize(720, 1280),
                modelFactory = ModelFactoryImpl(ModelRepository(ModelLocalDataSource(DefaultAuthMeModelPreferencesHelper(context)))),
                executor = Executors.newSingleThreadExecutor()
            )
            assertTrue(useCase.create())
            assertTrue(useCase.start())
            // The lambda recounts the server's whole request log on each call, so the counts add
            // up across the two checks.
            val polls = { server.requests.count { it.path.contains("/liveness/result/") } }

            // Nothing uploaded yet: the server is still processing, so three polls, then an empty answer.
            val empty = useCase.getLivenessResult()
            assertNull(empty?.state)
            assertEquals(3, polls())

            // A completed stage uploads its key frame; the next poll finds the result done.
            LivenessFaces.living().take(2).forEach { useCase.run(it) }
            val done = useCase.getLivenessResult()
            assertEquals("Done", done?.state)
            assertTrue(done!!.isPass())
            // Four is the three earlier polls plus a single new one, because the result was
            // already done on the first try.
            assertEquals(4, polls())
        } finally {
            server.stop()
        }
    }
}
