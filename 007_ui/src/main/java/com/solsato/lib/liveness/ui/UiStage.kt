/*
 * Stages LivenessUIView.updateUiStage uses to pick the scanning animation to play.
 */
package com.solsato.lib.liveness.ui

sealed class UiStage {
  object LargeScanStage : UiStage()
  object SmallScanStage : UiStage()
  object IdleStage : UiStage()
  object DoneStage : UiStage()
}
