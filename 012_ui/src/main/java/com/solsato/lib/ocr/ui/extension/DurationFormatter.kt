/*
 * Turns a millisecond duration into a "minutes:seconds" string by formatting it as a UTC time of
 * day, and adds whole hours to the minute count once the duration reaches one hour.
 */
package com.solsato.lib.ocr.ui.extension

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

object DurationFormatter {
    fun formatDuration(durationMs: Long): String {
        // Example: 3,725,000 ms gives H=1 (60 minutes), m=2 and ss="05", so the result is "62:05"
        // with unpadded minutes. 65,000 ms takes the else branch and gives "01:05".
        return if (durationMs >= 60 * 60 * 1000) {                                          // >= 1h
            val h = SimpleDateFormat("H").run {
                // UTC stops the device's time zone offset from shifting the hour or minute read
                // from the millisecond value.
                timeZone = TimeZone.getTimeZone("UTC")
                format(durationMs)
            }.toInt() * 60
            val m = SimpleDateFormat("m").run {
                timeZone = TimeZone.getTimeZone("UTC")
                format(durationMs)
            }.toInt() + h
            val s = SimpleDateFormat("ss").run {
                timeZone = TimeZone.getTimeZone("UTC")
                format(durationMs)
            }
            "$m:$s"
        } else { // < 1h
            SimpleDateFormat("mm:ss").run {
                timeZone = TimeZone.getTimeZone("UTC")
                format(Date(durationMs))
            }
        }

    }
}
