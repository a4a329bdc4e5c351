/*
 * A list of SSLCertPin values built on java.util.ArrayList; each override below only calls the
 * ArrayList version, so lookups and removals behave exactly as in a plain ArrayList.
 */
package com.solsato.lib.model.domain

import java.util.ArrayList

class SSLCertPins : ArrayList<SSLCertPin>() {
    override val size: Int
        get() = super.size

    override fun contains(element: SSLCertPin): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: SSLCertPin): Int = super.indexOf(element)

    override fun lastIndexOf(element: SSLCertPin): Int = super.lastIndexOf(element)

    override fun remove(element: SSLCertPin): Boolean = super.remove(element)

    override fun removeAt(index: Int): SSLCertPin = super.removeAt(index)
}
