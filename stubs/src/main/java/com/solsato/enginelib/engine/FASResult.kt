// Stand-in for the maker's engine library: the per-frame result the face anti-spoofing (FAS) service fills.
package com.solsato.enginelib.engine

/**
 * isKeyFrame marks the frame that completed a stage.
 */
class FASResult {
    var status: FASStatus = FASStatus.FAS_NoFace
    var stage: FASStage = FASStage.FAS_Stage_Passive
    var isKeyFrame: Boolean = false
}
