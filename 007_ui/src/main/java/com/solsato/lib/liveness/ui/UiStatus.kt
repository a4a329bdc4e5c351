/*
 * Frame statuses: error and success tint the scanning outline, and normal leaves it unchanged.
 */
package com.solsato.lib.liveness.ui

sealed class UiStatus {
  object ErrorStatus : UiStatus()
  object NormalStatus : UiStatus()
  object SuccessStatus: UiStatus()
}
