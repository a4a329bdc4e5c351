/*
 * Shows a web page whose address the caller supplies, and returns the user's answer as the
 * activity result. Callers launch it through start, which puts the address in the intent. onCreate
 * loads that address and wires two buttons: one finishes with RESULT_OK and the other with
 * RESULT_CANCELED, so the caller reads the choice in onActivityResult for its request code.
 */
package com.solsato.lib.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class AgreementActivity : AppCompatActivity() {

    private val rejectButton: View by lazy { findViewById(R.id.btn_reject) }
    private val consentButton: View by lazy { findViewById(R.id.btn_consent) }
    private val webView: WebView by lazy { findViewById(R.id.web_view) }
    /**
     * Falls back to an empty string when the extra is absent, so loadUrl still gets a non-null
     * value.
     */
    private val url: String by lazy { intent.getStringExtra(DATA_URL) ?: "" }

    companion object {

        private const val DATA_URL = "DATA_URL"

        @JvmStatic
        fun start(activity: Activity, requestCode: Int, url: String) {
            activity.startActivityForResult(
                Intent(activity, AgreementActivity::class.java).putExtra(DATA_URL, url),
                requestCode
            )
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.agreement_view)
        // With edge-to-edge drawing, the content sits under the system bars. Padding the root by
        // the top and bottom insets keeps the page and buttons clear of them, and returning
        // CONSUMED stops child views from receiving the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val topInset = systemBars.top
            val bottomInset = systemBars.bottom
            v.setPadding(v.paddingLeft, topInset, v.paddingRight, bottomInset)
            WindowInsetsCompat.CONSUMED
        }

        webView.loadUrl(url)

        rejectButton.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        consentButton.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }
}
