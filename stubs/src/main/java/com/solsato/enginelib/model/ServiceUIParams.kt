// Stand-in for the maker's engine library: the preview geometry a service is initialised with.
package com.solsato.enginelib.model

/**
 * size is the frame size the ROI is given against; rect the visible part, normalised.
 */
class ServiceUIParams {
    var mirror: Boolean = false
    var size: AuthmeSize = AuthmeSize(0, 0)
    var rect: AuthmeRectFloat = AuthmeRectFloat(0f, 0f, 1f, 1f)
}
