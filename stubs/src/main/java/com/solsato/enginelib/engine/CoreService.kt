// Stand-in for the maker's engine library: the base of its engine services.
package com.solsato.enginelib.engine

/**
 * The major version of every model this stand-in engine reads.
 */
internal const val MODEL_MAJOR_VERSION = "1"

/**
 * modelPath holds the model files in the order the service reads them. free drops them, so a
 * freed service has no models until paths are added again.
 */
abstract class CoreService(private val lock: Any) {

    val modelPath: MutableList<String> = mutableListOf()

    open fun free() {
        synchronized(lock) {
            modelPath.clear()
        }
    }
}
