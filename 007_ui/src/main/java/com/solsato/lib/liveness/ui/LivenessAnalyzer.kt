package com.solsato.lib.liveness.ui

import com.solsato.lib.ui.common.CommonAnalyzer

/**
 * Only ratioWidthRoiInPrev is overridden here, and it is set to 0.
 */
class LivenessAnalyzer: CommonAnalyzer(
  ratioWidthRoiInPrev = 0f,
)
