package com.solsato.lib.ui.common

import android.view.View
import android.widget.TextView
import com.solsato.lib.AuthMe
import com.solsato.lib.utils.UIOptionUtils

// The view's tag holds the time the last hint was shown, to throttle updates
fun TextView.showHint(msg: CharSequence, forceUpdate: Boolean = false) {
    val lastShownTime = this.tag as? Long ?: 0L
    // An empty message waits 2000 ms after the last hint and others wait 1000 ms. forceUpdate
    // skips the wait, and a tag that is not a Long counts as 0.
    if (forceUpdate ||
        System.currentTimeMillis() - lastShownTime > { if (msg.isEmpty()) 2000L else 1000L }()
    ) {
        this.tag = System.currentTimeMillis()
        this.text = msg
        this.visibility = if (msg.isEmpty()) View.GONE else View.VISIBLE
        UIOptionUtils.applyHintStyle(this, AuthMe.uiOption.hint)
    }
}
