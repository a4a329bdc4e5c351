/*
 * Holds shared, process-wide references to an activity controller, a detector and a card scope.
 * preparePlugin sets all three together from one triple, and disablePlugin clears them, so callers
 * must handle null before preparation and after disabling.
 */
package com.solsato.lib.ocr.ui

import com.solsato.lib.common.IOCRDetect
import com.solsato.lib.ocr.utils.IActivityController
import com.solsato.lib.ocr.utils.IOCRCardScope

object OCRFactory {

    var iActivityController: IActivityController? = null
    var detector:  IOCRDetect? = null
    var iCardScope:  IOCRCardScope? = null

    fun preparePlugin(triple: Triple<IActivityController, IOCRDetect, IOCRCardScope>) {
        iActivityController = triple.first
        detector = triple.second
        iCardScope = triple.third
    }

    fun disablePlugin() {
        iActivityController = null
        detector = null
        iCardScope = null
    }
}
