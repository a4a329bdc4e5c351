// Stand-in for the maker's engine library: a rectangle as fractions of a frame.
package com.solsato.enginelib.model

data class AuthmeRectFloat(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
