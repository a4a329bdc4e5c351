// Stand-in for the maker's engine library: the region of the frame a card is expected in.
package com.solsato.enginelib.model

/**
 * The first pointNumber of points, normalised to the frame, clockwise from the top left.
 */
class ServiceROI {
    var pointNumber: Int = 0
    val points: Array<AuthmePointFloat> = Array(4) { AuthmePointFloat() }
}
