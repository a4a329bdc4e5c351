// Stand-in for the maker's engine library: a point in normalised coordinates.
package com.solsato.enginelib.model

class AuthmePointFloat(var x: Float = 0f, var y: Float = 0f)
