// Stand-in for the maker's engine library: a width and height in pixels.
package com.solsato.enginelib.model

class AuthmeSize(val width: Int, val height: Int)
