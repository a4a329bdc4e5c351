// Stand-in for the maker's engine library: a rectangle in normalised coordinates.
package com.solsato.enginelib.model

class AuthmeRectFloat(val left: Float, val top: Float, val right: Float, val bottom: Float)
