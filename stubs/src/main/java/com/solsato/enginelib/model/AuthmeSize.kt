// Stand-in for the maker's engine library: a size in pixels.
package com.solsato.enginelib.model

data class AuthmeSize(
    val width: Int = 0,
    val height: Int = 0
)
