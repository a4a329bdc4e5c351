// Stand-in for the maker's engine library: the settings the face anti-spoofing (FAS) service takes.
package com.solsato.enginelib.engine

/**
 * The three model files, in the order the model factory lists them.
 */
class FASModelsPath {
    var face00: String = ""
    var face01: String = ""
    var face02: String = ""
}

/**
 * The stages a check runs, in order.
 */
class FASStageSetting {
    var stageNum: Int = 0
    var stages: ArrayList<FASStage> = arrayListOf()
}

/**
 * fasTh is the liveness score a check must reach to pass.
 */
class FASParams {
    var fasTh: Float = 0f
    var miniFasTh: Float = 0f
    var timeoutSec: Int = 0
}

/**
 * What getDebugInfo is asked to write out.
 */
class FASDebugInfoSetting {
    var outputServiceUIParams: Boolean = false
    var outputFaceROI: Boolean = false
    var outputParams: Boolean = false
    var outputOption: Boolean = false
    var outputStageSetting: Boolean = false
    var option: String = ""
}

class FASDebugInfo
