package com.solsato.lib.liveness.ui

import com.solsato.lib.ui.common.CommonAnalyzer

/**
 * Keeps CommonAnalyzer's defaults: whole frames, turned 270 degrees as the front camera needs.
 */
class LivenessAnalyzer: CommonAnalyzer()
