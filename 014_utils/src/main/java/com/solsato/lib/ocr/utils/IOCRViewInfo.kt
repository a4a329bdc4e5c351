/*
 * Contract for an OCR view's editable text fields plus callbacks for plugin, stage and mode
 * changes.
 */
package com.solsato.lib.ocr.utils

interface IOCRViewInfo {
    var title: String
    var desc: String
    var hint: String
    var resultTitle: String
    fun onPluginPass()
    fun onStagePass(pass: Boolean)
    fun onAntiFraudMode()
    fun onOCRMode()
}
