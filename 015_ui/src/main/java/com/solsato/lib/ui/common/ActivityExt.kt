/*
 * Sets the activity result after adding the request code to the given Intent, or to a new one.
 */
package com.solsato.lib.ui.common

import android.app.Activity
import android.content.Intent

fun Activity.setAuthmeResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent? = null
) {
    val realData = data ?: Intent()
    realData.putExtra("request_code", requestCode)
    setResult(resultCode, realData)
}
