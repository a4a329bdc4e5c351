/*
 * A row holding a title and a radio button, where the title's enabled state follows the radio once
 * a listener is set.
 */
package com.solsato.lib.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solsato.common.getDp
import com.solsato.lib.ui.R

class ClOcrItemView : ConstraintLayout {

    val txtTitle : AppCompatTextView
    val rBtnType : RadioButton

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        inflate(context, R.layout.view_check_item, this)

        txtTitle = findViewById(R.id.txt_base_btn_title)
        rBtnType = findViewById(R.id.r_base_btn_type)

        txtTitle.compoundDrawablePadding = 8.getDp()
    }

    fun isCheck(): Boolean {
        return rBtnType.isChecked
    }

    fun check(checked: Boolean) {
        with(rBtnType) {
            isChecked = checked
        }
    }

    /**
     * Each call replaces the radio's single listener. Calls to check pass through it too, so the
     * title stays in step. Before this is called, checking leaves the title unchanged.
     */
    fun setOnCheckedChangeListener(listener: (v: View, isChecked: Boolean) -> Unit) {
        with(rBtnType){
            setOnCheckedChangeListener { buttonView, isChecked ->
                txtTitle.isEnabled = isChecked
                listener(buttonView, isChecked)
            }
        }
    }
}
