/*
 * Shows a full-screen dialog with a transparent background that tells the user an upload failed,
 * with a retry button and a dismiss button. Each button runs its constructor callback and then
 * closes the dialog. Both callbacks default to doing nothing. The icon and button styling come
 * from UIOptionUtils. onCreateDialog builds a window without a title, and onStart later stretches
 * that window to fill its parent.
 */
package com.solsato.lib.ocr.ui.page.ocr

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.DialogFragment

import com.solsato.lib.ocr.ui.R
import com.solsato.lib.utils.UIOptionUtils

class UploadFailedDialog(
    private val onRetry: () -> Unit = {},
    private val onDismiss: () -> Unit = {},
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the fragment manager, the dialog has no callbacks, and the recreated scan
        // screen starts its steps again, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view is inflated without a parent, so the layout's root size parameters are not
        // applied; onStart sets the window size instead.
        val view: View = LayoutInflater.from(context).inflate(
            R.layout.dialog_upload_failed, null
        )

        val errorImage: AppCompatImageButton = view.findViewById(R.id.img_error)
        UIOptionUtils.setUploadFailedView(errorImage)

        // 获取视图
        val title: TextView = view.findViewById(R.id.tv_title)
        val message: TextView = view.findViewById(R.id.tv_message)
        val btnRetry: AppCompatButton = view.findViewById(R.id.btn_retry)
        val btnDismiss: AppCompatButton = view.findViewById(R.id.btn_dismiss)

        UIOptionUtils.setMajorButton(btnRetry)
        UIOptionUtils.setMinorButton(btnDismiss)

        // 设置点击事件
        btnRetry.setOnClickListener {
            onRetry()
            dismiss()
        }

        btnDismiss.setOnClickListener {
            onDismiss()
            dismiss()
        }

        // 创建对话框
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // 设置窗口布局参数
        dialog?.window?.apply {
            // The size is set here, once the dialog's window exists, and it is applied again on
            // every start.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundDrawableResource(android.R.color.transparent)
        }
    }
}
