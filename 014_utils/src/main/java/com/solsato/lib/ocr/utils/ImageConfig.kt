/*
 * Fixed OCR capture size: 720 wide by 1280 tall.
 */
package com.solsato.lib.ocr.utils

import android.util.Size

val OCR_IMAGE_CAPTURE_SIZE = Size(720, 1280)
