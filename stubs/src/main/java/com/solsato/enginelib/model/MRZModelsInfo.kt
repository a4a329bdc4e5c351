// Stand-in for the maker's engine library: the list of models its MRZ service needs.
package com.solsato.enginelib.model

/**
 * Filled by the service's jniGetVersion; names[i] needs major version versions[i].
 */
class MRZModelsInfo {
    var names: Array<String> = emptyArray()
    var versions: Array<String> = emptyArray()
}
