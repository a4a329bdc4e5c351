// Stand-in for the maker's engine library: four corners, clockwise from the top left.
package com.solsato.enginelib.model

class AuthmeQuadrilateral {
    val p1 = AuthmePointFloat()
    val p2 = AuthmePointFloat()
    val p3 = AuthmePointFloat()
    val p4 = AuthmePointFloat()
}
