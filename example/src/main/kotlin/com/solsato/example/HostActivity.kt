package com.solsato.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solsato.lib.AuthMe
import com.solsato.lib.authmeConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * A host app as it uses the library: configure, init, sign in, fetch the UI theme, then open the screen
 * named by [EXTRA_SCREEN] and print what comes back.
 */
class HostActivity : AppCompatActivity() {

    /** Set when the host has done its part; the launcher waits for it. */
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hostUrl = intent.getStringExtra(EXTRA_HOST_URL)!!
        authmeConfig { this.hostUrl = hostUrl }
        AuthMe.init(this)
        println("host=$hostUrl isInitialized=${AuthMe.isInitialized} activated=${AuthMe.activated}")
        lifecycleScope.launch {
            AuthMe.refreshToken(withContext(Dispatchers.IO) { fetchToken(intent.getStringExtra(EXTRA_TOKEN_URL)!!) })
            AuthMe.getOption()
            println("theme fetched=${!AuthMe.confirmedNoCustomTheme} headerTitle=${AuthMe.originalUiOptionResponse?.headerTitle}")
            done = true
        }
    }

    private fun fetchToken(tokenUrl: String): String {
        val form = FormBody.Builder().add("grant_type", "client_credentials").add("client_id", "example")
            .add("client_secret", "example-secret").build()
        OkHttpClient().newCall(Request.Builder().url(tokenUrl).post(form).build()).execute().use {
            return JSONObject(it.body!!.string()).getString("accessToken")
        }
    }

    companion object {
        const val EXTRA_HOST_URL = "hostUrl"
        const val EXTRA_TOKEN_URL = "tokenUrl"
        const val EXTRA_SCREEN = "screen"
    }
}
