/*
 * Models the steps of the liveness screen as a sealed hierarchy. Each state carries a display
 * title and a creation time. Titles are looked up from AuthMe.context when the state is built, and
 * some states deliberately use an empty title.
 */
package com.solsato.lib.liveness

import com.solsato.lib.AuthMe
import com.solsato.lib.R

/**
 * startTime defaults to the construction moment, so each new instance restarts the clock. A null
 * AuthMe.context turns every lookup into an empty title.
 */
sealed class LivenessState(
    val title: String,
    val startTime: Long = System.currentTimeMillis()
) {

    class PrepareModel : LivenessState(
        title = AuthMe.context?.getString(R.string.preparing) ?: ""
    )

    class ShowPrepareInfo : LivenessState(
        title = ""                                  // not used to show title
    )

    class Prepare : LivenessState(
        title = AuthMe.context?.getString(R.string.liveness_auto_hint) ?: ""
    )

    class PrepareOK : LivenessState(
        title = AuthMe.context?.getString(R.string.liveness_auto_hint) ?: ""
    )

    /**
     * openTimes here and closeTimes below are mutable counters, so one instance can count repeated
     * mouth movements without being replaced.
     */
    class OpenMouth(var openTimes: Int = 0) : LivenessState(
        title = AuthMe.context?.getString(R.string.open_mouth) ?: ""
    )                                                                          // open mouth state

    class CloseMouth(var closeTimes: Int = 0) : LivenessState(
        title = AuthMe.context?.getString(R.string.close_mouth) ?: ""
    )                                                                           // close mouth state

    class TakePhoto : LivenessState(
        title = AuthMe.context?.getString(R.string.shoot_manual_selfie) ?: ""
    )

    class ConfirmPhoto : LivenessState(
        title = ""                                  // not used to show title
    )

    class WaitUpload : LivenessState(
        title = ""                                  // not used to show title
    )

    class Passive : LivenessState(
        title = ""                                  // not used to show title
    )

}
