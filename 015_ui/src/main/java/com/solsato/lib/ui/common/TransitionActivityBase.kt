/*
 * Adds a slide_out_right exit transition after default back handling; runCloseAnimation is public
 * so subclasses can apply it on other exits.
 */
package com.solsato.lib.ui.common

import com.solsato.lib.ui.R

abstract class TransitionActivityBase : AuthmeActivityBase() {
    override fun onBackPressed() {
        super.onBackPressed()
        runCloseAnimation()
    }

    fun runCloseAnimation() {
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_right)
    }
}
