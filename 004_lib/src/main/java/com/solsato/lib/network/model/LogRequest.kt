/*
 * Holds session ID, frame number, bitmap image and a time that defaults to construction.
 */
package com.solsato.lib.network.model

import android.graphics.Bitmap
import java.util.Date

class LogRequest(
    val sessionID: String,
    val frameNo: Int,
    val image: Bitmap,
    val date: Date = Date()
) {
}
