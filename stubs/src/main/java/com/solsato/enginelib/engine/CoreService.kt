// Stand-in for the maker's engine library: the base of its engine services.
package com.solsato.enginelib.engine

import com.solsato.enginelib.model.AuthmeImg
import java.io.File
import java.util.Base64

/**
 * The major version of every model this stand-in engine reads.
 */
internal const val MODEL_MAJOR_VERSION = "1"

/**
 * modelPath holds the model files in the order the service reads them. free drops them, so a
 * freed service has no models until paths are added again.
 *
 * A service runs between a successful init and stop: exec before init answers [NOT_STARTED]; stop
 * leaves [jsonReport], Base64 of a JSON object counting the frames of the session and those that
 * passed.
 */
abstract class CoreService(private val lock: Any) {

    val modelPath: MutableList<String> = mutableListOf()

    open val jsonReport: String? get() = sessionReport
    private var sessionReport: String? = null

    /** The card image of the last frame; getDebugInfo fills it when asked for the card image. */
    val debugImgCard = AuthmeImg()

    /** Hands the last frame's card image to a caller's debug info. */
    protected fun copyCardImage(to: AuthmeImg) {
        to.data = debugImgCard.data
        to.width = debugImgCard.width
        to.height = debugImgCard.height
    }

    protected var started = false
        private set
    protected var frames = 0
    protected var passed = 0

    /** 0 when every model file given exists, else [MISSING_MODEL]; a session starts on 0. */
    protected fun begin(models: List<String>): Int = synchronized(lock) {
        if (models.any { it.isBlank() || !File(it).isFile }) return MISSING_MODEL
        started = true
        frames = 0
        passed = 0
        sessionReport = null
        0
    }

    open fun stop() {
        synchronized(lock) {
            if (!started) return
            started = false
            val json = "{\"service\":\"${javaClass.simpleName}\",\"frames\":$frames,\"passed\":$passed}"
            sessionReport = Base64.getEncoder().encodeToString(json.toByteArray())
        }
    }

    open fun free() {
        synchronized(lock) {
            started = false
            modelPath.clear()
        }
    }

    companion object {
        const val NOT_STARTED = -2
        const val MISSING_MODEL = -1
    }
}
