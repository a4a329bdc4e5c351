package com.solsato.example

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solsato.stub.server.StandInServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the stand-in server and runs [HostActivity] under Robolectric: `main(screen)`. */
fun main(args: Array<String>) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    System.setProperty("example.screen", args.firstOrNull() ?: "")
    val result = JUnitCore.runClasses(ExampleRun::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val server = StandInServer().start()
        try {
            val intent = Intent(ApplicationProvider.getApplicationContext(), HostActivity::class.java)
                .putExtra(HostActivity.EXTRA_HOST_URL, server.url).putExtra(HostActivity.EXTRA_TOKEN_URL, server.tokenUrl)
                .putExtra(HostActivity.EXTRA_SCREEN, System.getProperty("example.screen"))
            val activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
            ShadowLog.getLogsForTag("AuthMeInit").forEach { println("log ${it.tag}: ${it.msg}") }
            val deadline = System.currentTimeMillis() + 30_000
            while (!activity.done && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            check(activity.done) { "the host did not finish" }
        } finally {
            server.stop()
        }
    }
}
