/*
 * Two insertion-ordered label maps, each also reachable through an alias that names the same map
 * instance.
 */
package com.solsato.lib.ocr.ui.page.result

class LabelMapHolder {
    val primaryLabels = linkedMapOf<String, String>()

    val labelAliases = primaryLabels

    val secondaryLabels = linkedMapOf<String, String>()

    val secondaryAliases = secondaryLabels
}
