package com.solsato.lib.liveness.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.solsato.lib.ui.AuthmeUI

/**
 * Java-callable entry points; each overload forwards to the matching AuthmeUI.startLiveness
 * extension.
 */
class AuthmeLivenessUI {

  companion object {
    /**
     *
     * @param requestCode Request code as you can receive at onActivityResult
     * */
    @JvmStatic
    fun start(activity: Activity, isPassive: Boolean = false, requestCode: Int) {
      AuthmeUI.startLiveness(activity, isPassive, requestCode)
    }

    /**
     *
     * @param launcher launcher that starts the liveness screen
     * */
    @JvmStatic
    fun start(
      launcher: ActivityResultLauncher<Intent>,
      activity: Activity,
      isPassive: Boolean = false,
      requestCode: Int,
    ) {
      // The result returns through the launcher's callback; requestCode reaches the screen only as
      // an intent extra.
      AuthmeUI.startLiveness(launcher, activity, isPassive, requestCode)
    }
  }
}
