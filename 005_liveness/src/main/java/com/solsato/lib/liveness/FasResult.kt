/*
 * Pairs one FAS service result with the file its frame was saved to.
 */
package com.solsato.lib.liveness

import com.solsato.engine.FASServiceResult
import java.io.File

internal data class FasResult(val result: FASServiceResult, val file: File)
