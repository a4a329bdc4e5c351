/*
 * Shows the photo passed by URI with done and redo buttons. It closes with RESULT_OK for done or
 * RESULT_CANCELED for redo, so the caller decides whether to retake. Callers build the intent with
 * getStartIntent, which stores the URI under the key that photoUri reads.
 */
package com.solsato.lib.ui.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.solsato.lib.ui.R
import com.solsato.lib.utils.UIOptionUtils

class ConfirmPhotoActivity : AppCompatActivity() {

    /**
     * The cast throws when the extra is missing, at its first use in onCreate.
     */
    private val photoUri by lazy { intent.extras?.get(PHOTO_URI) as Uri }

    private val doneButton: AppCompatButton by lazy {
        findViewById(R.id.btn_done)
    }

    private val redoButton: AppCompatButton by lazy {
        findViewById(R.id.btn_redo)
    }

    private val imageView: ImageView by lazy {
        findViewById(R.id.image_view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_photo)

        // Pads the content view by the top and bottom system bar insets and consumes them, so
        // child views get no insets to apply again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, systemBars.bottom)
            WindowInsetsCompat.CONSUMED
        }

        imageView.setImageURI(photoUri)

        doneButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
        UIOptionUtils.setMajorButton(doneButton)
        redoButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    companion object {
        private const val PHOTO_URI = "PHOTO_URI"

        fun getStartIntent(context: Context, uri: Uri): Intent {
            return Intent(context, ConfirmPhotoActivity::class.java).putExtra(PHOTO_URI, uri)
        }
    }
}
