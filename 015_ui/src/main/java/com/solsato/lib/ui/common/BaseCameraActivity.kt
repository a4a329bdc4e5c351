/*
 * Base for camera screens that close with an error result when the AuthMe SDK is not ready or its
 * token becomes invalid. onCreate applies the AuthMe locale, then observes token validity and the
 * view model's retry events. The snackbar and alert views are looked up lazily and are null if the
 * subclass layout lacks them. Results carry an AuthMeResult under "VALUE_RESULT_DATA" and go
 * through setAuthmeResult, so the request code is sent back too.
 */
package com.solsato.lib.ui.common

import android.Manifest.permission.CAMERA
import android.Manifest.permission.INTERNET
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.solsato.lib.AuthMe
import com.solsato.lib.common.AuthMeResult
import com.solsato.lib.ui.R
import com.solsato.lib.utils.UIOptionUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseCameraActivity :AuthmeActivityBase() {

    val REQUIRED_PERMISSIONS = arrayOf(
        CAMERA,
        INTERNET
    )
    val REQUEST_CODE_PERMISSIONS = 10

    abstract val viewModel: CommonViewModel?

    fun shouldExit(): Boolean {
        // Returns true after setting an UnInitialized error and finishing, so callers should stop
        // their setup when it is true.
        if (AuthMe.isInitialized && AuthMe.activated) return false
        returnError(AuthMeResult.UnInitialized)
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applies AuthMe.localeProvider to both this activity's and the application's resources,
        // so later getString calls use that locale.
        val config = resources.configuration
        config.setLocale(AuthMe.localeProvider)
        createConfigurationContext(config)

        resources.updateConfiguration(config, resources.displayMetrics)
        applicationContext.resources.updateConfiguration(
            config,
            resources.displayMetrics
        )

        AuthMe.observeValidToken(this) {
            // An invalid token shows the alert and sets an InvalidAccessTokenError result, which
            // also finishes the activity; a valid token hides the alert.
            viewTokenExpired?.visibility = if (it) View.VISIBLE else View.GONE
            if (it) returnError(AuthMeResult.InvalidAccessTokenError)
        }
        // A retry event shows its message with no action button; after its delayTime the snackbar
        // is hidden, RESULT_CANCELED is set with no data and the activity finishes.
        viewModel?.showRetryDialog?.observe(this) {
            viewSnackbar?.visibility = View.VISIBLE
            viewSnackBarText?.text = getString(it.msgId)
            viewSnackbarBtn?.visibility = View.INVISIBLE
            lifecycleScope.launch {
                delay(it.delayTime)
                viewSnackbar?.visibility = View.GONE
                setResult(RESULT_CANCELED)
                finish()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the stored token error when this screen is destroyed.
        AuthMe.clearAccessTokenError()
    }

    override fun onResume() {
        super.onResume()
        val popupView = findViewById<ConstraintLayout>(R.id.popup_view)
        // Done in onResume so the popup setup and timeout text are applied again each time the
        // screen returns to the foreground.
        UIOptionUtils.setupPopupView(popupView)
        viewTokenExpired?.findViewById<TextView>(R.id.token_alert_text)?.text =
            getString(R.string.sdk_general_error_alert_timeout)

    }

    private val viewSnackbar by lazy { findViewById<View>(R.id.view_snackbar) }
    private val viewSnackbarIcon by lazy { findViewById<ImageView>(R.id.img_snackbar_icon) }
    private val viewSnackbarBtn by lazy { findViewById<View>(R.id.btn_snackbar_action) }
    private val viewSnackBarText by lazy { findViewById<TextView>(R.id.txt_snackbar) }
    private val viewTokenExpired by lazy {
        findViewById<View>(R.id.view_token_alert)
    }

    /**
     * Shows the snackbar for delayInVisible milliseconds, 2000 by default, then hides it and runs
     * onHidden. The action button stays invisible.
     */
    fun showCustomSnackBar(
        @DrawableRes iconResId : Int,
        @StringRes msgId : Int,
        delayInVisible: Long = 2000,
        onHidden: () -> Unit) {
        viewSnackbarIcon?.setImageResource(iconResId)
        viewSnackBarText?.text = getString(msgId)
        viewSnackbarBtn?.visibility = View.INVISIBLE
        viewSnackbar?.visibility = View.VISIBLE
        // Launched in lifecycleScope, so the delayed hide and onHidden are dropped if the activity
        // is destroyed first.
        lifecycleScope.launch {
            delay(delayInVisible)
            viewSnackbar?.visibility = View.GONE
            onHidden.invoke()
        }
    }

    fun showRetryDialog(
        @StringRes msgId: Int,
        onHidden: () -> Unit
    ) {
        showCustomSnackBar(
            R.drawable.ic_outline_info_24,
            msgId,
            2000,
            onHidden
        )
    }

    /**
     * The AuthMeResult is put in as an extra, which requires it to be Parcelable or Serializable,
     * and the activity finishes right after.
     */
    fun returnError(error: AuthMeResult.Failed) {
        val data = Intent()
        data.putExtra("VALUE_RESULT_DATA", error)
        setAuthmeResult(
            RESULT_CANCELED,
            data
        )
        finish()
    }

    fun returnSuccess(success: AuthMeResult.Success) {
        val data = Intent()
        data.putExtra("VALUE_RESULT_DATA", success)
        setAuthmeResult(
            RESULT_OK,
            data
        )
        finish()
    }
}
