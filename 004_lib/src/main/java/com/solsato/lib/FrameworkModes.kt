package com.solsato.lib

import com.solsato.lib.common.FrameworkMode
import kotlinx.parcelize.Parcelize

/**
 * Modes the framework can run in
 */
sealed class FrameworkModes : FrameworkMode {

    /**
     * Parcelize generates the Parcelable code so this mode can travel in an Intent or Bundle.
     */
    @Parcelize
    object OnlineMode : FrameworkModes(), FrameworkMode.Online
}
