/*
 * Wraps a LivenessActivity; @JvmField lets Java read it as a plain field, without a getter.
 */
package com.solsato.lib.liveness.ui

class LivenessActivityRef(
  @JvmField val activity: LivenessActivity
)
