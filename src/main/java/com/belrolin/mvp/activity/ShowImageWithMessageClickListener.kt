/*
 * Click listener that opens the text editor dialog over the activity. It hands the result to
 * ShowImageTextEditorCallback, which adds the text to the photo editor.
 */
package com.belrolin.mvp.activity

import android.view.View
import com.belrolin.mvp.photoEditor.TextEditorDialogFragment

internal class ShowImageWithMessageClickListener(internal val activity: FuguInnerChatActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        TextEditorDialogFragment.show(activity).setOnTextEditorListener(ShowImageTextEditorCallback(this))
    }
}
