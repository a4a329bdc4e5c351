/*
 * Carries a FAS service result and, when the frame passed, its file Uri.
 */
package com.solsato.lib.liveness

import android.net.Uri
import com.solsato.engine.FASServiceResult

data class FasRunResult(val result: FASServiceResult, val passedFile: Uri?)
