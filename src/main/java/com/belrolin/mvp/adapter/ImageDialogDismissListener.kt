/*
 * Dismisses the dialog it was built with whenever the view it is attached to is clicked.
 */
package com.belrolin.mvp.adapter

import android.app.Dialog
import android.view.View

internal class ImageDialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
