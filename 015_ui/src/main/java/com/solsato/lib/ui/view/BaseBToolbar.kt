/*
 * A header bar that inflates its own layout with a title and two image buttons, back and close,
 * and reports a result to the hosting screen before going back. The constructor wires both
 * buttons, then applies XML attributes through setTitle and setButtonType, which callers can also
 * use later.
 */
package com.solsato.lib.ui.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solsato.lib.ui.R
import com.solsato.lib.ui.common.AuthmeActivityBase
import com.solsato.lib.utils.UIOptionUtils

class BaseBToolbar : ConstraintLayout {
    private val btnBack : AppCompatImageButton
    private val btnClose : AppCompatImageButton
    private val txtTitle : AppCompatTextView

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        inflate(context, R.layout.toolbar_base_b, this)
        btnBack = findViewById(R.id.btn_base_b_back)
        btnClose = findViewById(R.id.btn_base_b_close)
        txtTitle = findViewById(R.id.txt_base_b_title)
        UIOptionUtils.setHeaderTitle(txtTitle)

        // Back records RESULT_OK and close records RESULT_CANCELED, and both then call
        // onBackPressed, so the result is set before the screen goes back. The checks use the
        // constructor's context, so neither step runs if that context only wraps the activity.
        with(btnBack) {
            setOnClickListener {
                if (context is AuthmeActivityBase) {
                    context.setAuthmeResult(Activity.RESULT_OK)
                }
                if (context is Activity) {
                    context.onBackPressed()
                }
            }
        }

        with(btnClose) {
            setOnClickListener {
                if (context is AuthmeActivityBase) {
                    context.setAuthmeResult(Activity.RESULT_CANCELED)
                }
                if (context is Activity) {
                    context.onBackPressed()
                }
            }
        }

        // Without XML attributes the title stays unset and both buttons keep their layout
        // visibility. With attributes, a missing title becomes empty text and a missing button
        // type falls back to 1.
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.BaseBToolbar).run {
                setTitle(getString(R.styleable.BaseBToolbar_bbt_title))
                setButtonType(getInt(R.styleable.BaseBToolbar_bbt_buttonType, 1))
                recycle()
            }
        }
    }

    fun setTitle(title : String?) {
        txtTitle.text = title ?: ""
    }

    /**
     * 1 shows back only, 2 close only, 3 both, and any other value hides both.
     */
    fun setButtonType(buttonType : Int) {
        when(buttonType) {
            1 -> {
                btnBack.visibility = View.VISIBLE
                btnClose.visibility = View.GONE
            }
            2 -> {
                btnBack.visibility = View.GONE
                btnClose.visibility = View.VISIBLE
            }
            3 -> {
                btnBack.visibility = View.VISIBLE
                btnClose.visibility = View.VISIBLE
            }
            else -> {
                btnBack.visibility = View.GONE
                btnClose.visibility = View.GONE
            }
        }
    }
}
