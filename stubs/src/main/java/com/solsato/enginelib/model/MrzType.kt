// Stand-in for the maker's engine library: the machine-readable zone layouts its MRZ service reads.
package com.solsato.enginelib.model

/**
 * TD3 is the two-line, 44-character zone of a passport.
 */
enum class MrzType {
    TD3
}
