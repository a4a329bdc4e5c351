/*
 * Library-wide defaults for capture size, timeout in milliseconds, retry count and OCR frame rate.
 */
package com.solsato.lib

import android.util.Size

val IMAGE_CAPTURE_SIZE = Size(720,1280)
const val TIMEOUT_MILLISECONDS = 1000
const val RESULT_RETRY = 2

const val DEFAULT_OCR_FPS = 2
