/*
 * A suspend effect that sets the given Boolean state to true when run.
 */
package com.solsato.lib.ocr.ui.page.result

import androidx.compose.runtime.MutableState

internal class SetStateTrueEffect(
  private val state: MutableState<Boolean>
) {
  suspend operator fun invoke() {
    state.value = true
  }
}
