/*
 * Shows the hint, posts the start-verify message, then suspends in awaitLivenessCheck.
 */
package com.solsato.lib.liveness.ui

import com.solsato.lib.ui.common.StringModel

internal suspend fun LivenessViewModel.startVerifyCoroutine() {
  _hintVisible.emit(true)
  messageData.postValue(StringModel.ResValue(com.solsato.lib.ui.R.string.sdk_general_startVerify))
  awaitLivenessCheck()
}
