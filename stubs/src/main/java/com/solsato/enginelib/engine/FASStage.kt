// Stand-in for the maker's engine library: the stages of a face anti-spoofing (FAS) check.
package com.solsato.enginelib.engine

/**
 * A check runs its stages in the order the stage setting lists them; Done ends it.
 */
enum class FASStage {
    FAS_Stage_OpenMouth,
    FAS_Stage_CloseMouth,
    FAS_Stage_Smile,
    FAS_Stage_FaceScale,
    FAS_Stage_Passive,
    FAS_Stage_Done
}
