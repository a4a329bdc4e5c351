/*
 * A vertical list that makes its ClOcrItemView children act as a single-choice group and reports
 * the chosen item's view id to one listener.
 */
package com.solsato.lib.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class ClOcrGroup : LinearLayout{
    private var checkedListener : ((group : ClOcrGroup, checkedId :Int) -> Unit) ?= null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs){
        orientation = VERTICAL
    }

    /**
     * Each addView overload ends here, XML inflation included, so every item gets the hook as it
     * is added. When one item turns checked, the others are unchecked and the listener gets that
     * item's id. Uncheck events are ignored, so each selection fires the listener once.
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        if (child is ClOcrItemView) {
            child.setOnCheckedChangeListener{button, isChecked ->
                if(isChecked)
                {
                    for (i in 0 until childCount) {
                        val item = getChildAt(i) as ClOcrItemView
                        if(item.rBtnType != button)
                            item.check(false)
                        else{
                            checkedListener?.invoke(this, item.id )
                        }
                    }
                }
            }
        }

        super.addView(child, index, params)
    }

    fun setOnCheckedChangeListener(listener: (group : ClOcrGroup, checkedId :Int) -> Unit) {
        checkedListener = listener
    }

}
