// Stand-in for the maker's engine library: an image as it hands one out, packed B, G, R bytes row by row.
package com.solsato.enginelib.model

class AuthmeImg {
    var data: ByteArray? = null
    var width: Int = 0
    var height: Int = 0
}
