/*
 * Adds two AuthmeUI.startLiveness overloads that open LivenessActivity with the request code
 * copied into the "request_code" extra. The first reports back through onActivityResult with that
 * code, and the second through the given launcher's callback.
 */
@file:JvmName("AuthmeLivenessUIExt")

package com.solsato.lib.liveness.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.solsato.lib.ui.AuthmeUI

fun AuthmeUI.startLiveness(activity: Activity, isPassive: Boolean = false, requestCode: Int) {
  val intent =
    Intent(activity, LivenessActivity::class.java).putExtra("request_code", requestCode)
  activity.startActivityForResult(intent, requestCode)
}

fun AuthmeUI.startLiveness(
  launcher: ActivityResultLauncher<Intent>,
  activity: Activity,
  isPassive: Boolean = false,
  requestCode: Int,
) {
  val intent = Intent(activity, LivenessActivity::class.java)
  intent.putExtra("request_code", requestCode)
  launcher.launch(intent)
}
