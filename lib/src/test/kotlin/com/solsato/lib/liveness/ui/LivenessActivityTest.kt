/*
 * Launches the liveness screen through AuthmeLivenessUI.start from a plain host activity. It then
 * builds LivenessActivity from the exact intent the shadow captured and checks that the screen
 * finishes at once with a cancelled result. The result must decode through AuthMe.getAuthMeResult
 * to UnInitialized and must carry the request code back under "request_code".
 */
package com.solsato.lib.liveness.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J20 at the licence gate: the engine refuses activation, so the screen hands back UnInitialized. */
@RunWith(RobolectricTestRunner::class)
class LivenessActivityTest {

    @Test
    fun startingTheScreenReturnsUnInitialized() {
        // AuthMe.init runs first, yet the result asserted below is still UnInitialized.
        AuthMe.init(ApplicationProvider.getApplicationContext())
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The request code 7 given here is checked twice: on the started intent, and again in the
        // screen's result extra.
        AuthmeLivenessUI.start(host, requestCode = 7)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(LivenessActivity::class.java.name, started.intent.component?.className)
        assertEquals(7, started.requestCode)

        // An activity that finishes in onCreate goes straight to onDestroy, so only create() runs.
        val screen = Robolectric.buildActivity(LivenessActivity::class.java, started.intent).create().get()
        assertEquals(true, screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals(AuthMeResult.UnInitialized, AuthMe.getAuthMeResult(shadowOf(screen).resultIntent))
        // The default of 0 in getIntExtra cannot be mistaken for the expected 7.
        assertEquals(7, shadowOf(screen).resultIntent.getIntExtra("request_code", 0))
    }
}
