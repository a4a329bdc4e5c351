/*
 * Shows the guide screen before OCR capture. On next step it launches OCRActivity with the options
 * it received and passes that activity's result straight back to its own caller. The four flags
 * and the step list are read lazily from the launching Intent and forwarded unchanged, so a caller
 * that omits a flag gets true. View styling waits in a coroutine for the options to load, while
 * click listeners are attached at once. Back and close leave through onBackPressed and finish,
 * without calling setAuthmeResult themselves.
 */
package com.solsato.lib.ocr.ui.page.other

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.solsato.lib.AuthMe
import com.solsato.lib.ocr.flow.OCRStepList
import com.solsato.lib.ocr.ui.R
import com.solsato.lib.ocr.ui.page.ocr.OCRActivity
import com.solsato.lib.ui.common.AuthmeActivityBase
import com.solsato.lib.utils.UIOptionUtils
import kotlinx.coroutines.launch

class OCRGuideActivity : AuthmeActivityBase() {

    private val nextButton: AppCompatButton by lazy {
        findViewById(R.id.btn_ocr_verify_next_step)
    }

    private val backButton: AppCompatImageView by lazy {
        findViewById(R.id.img_ocr_back)
    }

    private val closeButton: AppCompatImageView by lazy {
        findViewById(R.id.img_ocr_close)
    }

    /**
     * Defaults to true when the launching Intent lacks the extra. The three flags below use the
     * same default.
     */
    private val needConfirm: Boolean by lazy {
        intent.getBooleanExtra("VALUE_NEED_CONFIRM", true)
    }

    private val displayResultPage: Boolean by lazy {
        intent.getBooleanExtra("VALUE_DISPLAY_RESULT_PAGE", true)
    }

    private val resultEditable: Boolean by lazy {
        intent.getBooleanExtra("VALUE_RESULT_EDITABLE", true)
    }

    private val checkResultEnable: Boolean by lazy {
        intent.getBooleanExtra("VALUE_CHECK_RESULT_ENABLE", true)
    }

    /**
     * Null when the extra is absent, and that null is forwarded as it is to OCRActivity.
     */
    private val stepList: OCRStepList? by lazy {
        intent.getParcelableExtra("VALUE_STEP_LIST")
    }

    private val permissionDesc: AppCompatTextView by lazy {
        findViewById(R.id.txt_ocr_permission_desc)
    }

    /**
     * Registered as a field initializer, before onCreate, because the Activity Result API needs
     * registration before the activity is started. Whatever result code and data OCRActivity
     * returns are passed on unchanged and this guide closes, so the caller sees OCRActivity's
     * result directly.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        setAuthmeResult(result.resultCode, result.data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ocr_guide)

        // Styling runs inside lifecycleScope, so it is cancelled if the activity is destroyed
        // before the options arrive. Until then the views keep the styles from the layout.
        lifecycleScope.launch {
            // Wait for the options to be loaded before styling the views
            AuthMe.getOption()
            UIOptionUtils.setBodyThree(permissionDesc)
            UIOptionUtils.applyHintStyle(
                findViewById(R.id.txt_authme_desc_step1),
                AuthMe.uiOption.fraudIntroStepTitle
            )
            UIOptionUtils.applyHintStyle(
                findViewById(R.id.txt_authme_desc_step2),
                AuthMe.uiOption.fraudIntroStepTitle
            )
            UIOptionUtils.setBodyTwo(findViewById(R.id.txt_authme_holding_card_desc))
            UIOptionUtils.setMajorButton(findViewById(R.id.btn_ocr_verify_next_step))
            UIOptionUtils.setHeaderTitle(findViewById(R.id.txt_ocr_verify_title))
        }

        // Listeners are set outside the coroutine, so the buttons respond even before styling has
        // finished.
        nextButton.setOnClickListener { startOcr(it) }
        backButton.setOnClickListener { onBackClicked(it) }
        closeButton.setOnClickListener { onCloseClicked(it) }
    }

    @Suppress("DEPRECATION")
    private fun startOcr(view: View) {
        // The watermark is read and sent on as "VALUE_WATER_MARK". A missing or non-Uri value is
        // passed as null.
        resultLauncher.launch(
            Intent(this, OCRActivity::class.java)
                .putExtra("VALUE_NEED_CONFIRM", needConfirm)
                .putExtra("VALUE_DISPLAY_RESULT_PAGE", displayResultPage)
                .putExtra("VALUE_RESULT_EDITABLE", resultEditable)
                .putExtra("VALUE_CHECK_RESULT_ENABLE", checkResultEnable)
                .putExtra("VALUE_STEP_LIST", stepList)
                .putExtra("VALUE_WATER_MARK", intent.extras?.getParcelable<Uri>("VALUE_WATER_MARK"))
                .putExtra("request_code", requestCode)
        )
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    private fun onCloseClicked(view: View) {
        finish()
    }

    override fun onResume() {
        super.onResume()
        System.currentTimeMillis()
    }
}
