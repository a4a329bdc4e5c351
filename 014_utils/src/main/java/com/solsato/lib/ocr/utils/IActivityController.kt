/*
 * Contract for attaching an activity and OCR view info, then resetting.
 */
package com.solsato.lib.ocr.utils

import androidx.appcompat.app.AppCompatActivity

interface IActivityController {
    /**
     * Both arguments are optional: activity is nullable and requestCode defaults to 0.
     */
    fun initActivity(activity: AppCompatActivity?, requestCode: Int = 0)
    fun bindOCRView(info: IOCRViewInfo?)
    fun reset()
}
