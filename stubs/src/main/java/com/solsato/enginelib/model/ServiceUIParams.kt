// Stand-in for the maker's engine library: the camera frame a service reads and where the preview shows it.
package com.solsato.enginelib.model

/**
 * size is the frame size the ROI is given against; rect the visible part, as fractions. Callers
 * name the mirror flag both as the field and as its boolean accessor.
 */
class ServiceUIParams {
    var mirror: Boolean = false
    var isMirror: Boolean
        get() = mirror
        @JvmName("assignMirror") set(value) { mirror = value }
    var size: AuthmeSize = AuthmeSize()
    var rect: AuthmeRectFloat = AuthmeRectFloat(0f, 0f, 1f, 1f)
}
