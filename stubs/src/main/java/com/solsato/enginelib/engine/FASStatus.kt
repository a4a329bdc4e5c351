// Stand-in for the maker's engine library: what the face anti-spoofing (FAS) service says of a frame.
package com.solsato.enginelib.engine

enum class FASStatus {
    FAS_Pass,
    FAS_Failed,
    FAS_NeedMoreFrame,
    FAS_NoFace,
    FAS_NeedOpenMouth,
    FAS_NeedCloseMouth,
    FAS_NeedOpenEyes,
    FAS_FaceNotAtCenter,
    FAS_FaceTooSmall,
    FAS_FaceTooLarge,
    FAS_NeedFaceToCamera,
    FAS_NeedSmile,
    FAS_FaceMasked,
    FAS_Motion,
    FAS_DepthFake,
    FAS_Error
}
