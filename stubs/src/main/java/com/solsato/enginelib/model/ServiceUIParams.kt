// Stand-in for the maker's engine library: the camera frame an engine service reads and where the preview shows it.
package com.solsato.enginelib.model

/**
 * size is the frame size; rect is the part of it the preview shows, as fractions.
 */
class ServiceUIParams {
    var isMirror: Boolean = false
    var size: AuthmeSize = AuthmeSize()
    var rect: AuthmeRectFloat = AuthmeRectFloat(0f, 0f, 1f, 1f)
}
