/*
 * Text-editor callback that adds the finished text, in the chosen color, to the activity's photo
 * editor; nothing happens when that editor is null.
 */
package com.belrolin.mvp.activity

import com.belrolin.mvp.photoEditor.TextEditorDialogFragment

internal class ShowImageTextEditorCallback(private val listener: ShowImageWithMessageClickListener) : TextEditorDialogFragment.TextEditor {
    override fun onDone(inputText: String, colorCode: Int) {
        listener.activity.mPhotoEditor?.addText(inputText, colorCode)
    }
}
