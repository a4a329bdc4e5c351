/*
 * Inflates a custom dialog layout and shows it as a non-cancelable AlertDialog 280 dp wide. It
 * fills the title and description from string resource ids and returns the dialog; the confirm
 * button runs onConfirm and then dismisses it.
 */
package com.solsato.lib.ui.common

import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.solsato.common.getDp
import com.solsato.lib.ui.R

internal fun showAuthmeAlert(
    activity: AppCompatActivity,
    title: Int,
    desc: Int,
    onConfirm: () -> Unit = {},
): AlertDialog {
    val dialogLayout = activity.layoutInflater.inflate(R.layout.view_dialog_base, null)

    val dialog = AlertDialog.Builder(activity)
        .setView(dialogLayout)
        .setCancelable(false)
        .show()

    val layoutParams = WindowManager.LayoutParams()
    layoutParams.copyFrom(dialog.window?.attributes)
    // 280 is passed through getDp for the width, and the height wraps the content.
    layoutParams.width = 280.getDp()
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog.window?.attributes = layoutParams

    dialogLayout.findViewById<AppCompatTextView>(R.id.txt_dialog_title).setText(title)
    dialogLayout.findViewById<AppCompatTextView>(R.id.txt_dialog_desc).setText(desc)

    // With cancelling turned off, this button is the only way the user can close the dialog;
    // onConfirm runs before it is dismissed.
    dialogLayout.findViewById<AppCompatButton>(R.id.btn_dialog_confirm).setOnClickListener {
        onConfirm()
        dialog.dismiss()
    }

    return dialog
}
