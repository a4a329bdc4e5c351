package com.solsato.example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.solsato.lib.AuthMe
import com.solsato.lib.authmeConfig
import com.solsato.lib.liveness.ui.AuthmeLivenessUI
import com.solsato.lib.ocr.ui.extension.OcrLaunchOptions
import com.solsato.lib.ocr.ui.extension.startOcr
import com.solsato.lib.ui.AgreementActivity
import com.solsato.lib.ui.AuthMeFeature
import com.solsato.lib.ui.AuthmeUI
import com.solsato.lib.ui.authClientSetting
import com.solsato.lib.ui.common.ConfirmPhotoActivity
import kotlinx.coroutines.launch
import java.io.File

/**
 * A host app as it uses the library: configure, init, sign in, fetch the UI theme, then open the screen
 * named by [EXTRA_SCREEN] (`agreement`, `photo`, `liveness` or `ocr`) and print the result code (and result) it gets back.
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
        authClientSetting {
            authParams(intent.getStringExtra(EXTRA_TOKEN_URL)!!, "example", "example-secret", "example-customer")
            onEvent { feature -> "example-${feature.name}" }
        }
        lifecycleScope.launch {
            AuthmeUI.selectFeature(AuthMeFeature.IDCard)
            AuthMe.getOption()
            println("theme fetched=${!AuthMe.confirmedNoCustomTheme} headerTitle=${AuthMe.originalUiOptionResponse?.headerTitle}")
            when (intent.getStringExtra(EXTRA_SCREEN)) {
                "agreement" -> AgreementActivity.start(this@HostActivity, REQUEST_AGREEMENT, intent.getStringExtra(EXTRA_PAGE_URL)!!)
                "photo" -> startActivityForResult(ConfirmPhotoActivity.getStartIntent(this@HostActivity, writePhoto()), REQUEST_PHOTO)
                "liveness" -> AuthmeLivenessUI.start(this@HostActivity, requestCode = REQUEST_LIVENESS)
                "ocr" -> AuthmeUI.startOcr(this@HostActivity, OcrLaunchOptions.Builder(REQUEST_OCR).build())
                else -> done = true
            }
        }
    }

    /** A plain picture written to a file, as a camera app would leave it; a path Uri, which ImageView decodes itself. */
    private fun writePhoto(): Uri {
        val file = File(cacheDir, "photo.png")
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(70, 130, 180)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.parse(file.path)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val code = when (resultCode) { RESULT_OK -> "RESULT_OK"; RESULT_CANCELED -> "RESULT_CANCELED"; else -> "$resultCode" }
        val result = AuthMe.getAuthMeResult(data)?.let { " result=${it.javaClass.simpleName}" } ?: ""
        println("host got requestCode=$requestCode resultCode=$code$result")
        done = true
    }

    companion object {
        const val EXTRA_HOST_URL = "hostUrl"
        const val EXTRA_TOKEN_URL = "tokenUrl"
        const val EXTRA_PAGE_URL = "pageUrl"
        const val EXTRA_SCREEN = "screen"
        const val REQUEST_AGREEMENT = 1
        const val REQUEST_PHOTO = 2
        const val REQUEST_LIVENESS = 3
        const val REQUEST_OCR = 4
    }
}
