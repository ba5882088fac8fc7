/*
 * On click, opens the text editor dialog for the activity. When the user finishes, it adds the
 * entered text in the chosen color to mPhotoEditor, if one is set.
 */
package com.belrolin.mvp.activity

import android.view.View

import com.belrolin.mvp.photoEditor.TextEditorDialogFragment

class ImageMessageClickListener(private val activity: ChatActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        TextEditorDialogFragment.show(activity).setOnTextEditorListener(object : TextEditorDialogFragment.TextEditor {
            override fun onDone(inputText: String, colorCode: Int) {
                activity.mPhotoEditor?.addText(inputText, colorCode)
            }
        })
    }
}
