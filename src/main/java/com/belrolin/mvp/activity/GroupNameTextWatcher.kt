package com.belrolin.mvp.activity

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.appcompat.widget.AppCompatButton

import com.belrolin.mvp.R

class GroupNameTextWatcher (
    val activity: GroupInformationActivity,
    private val groupName: String,
    private val btnSave: AppCompatButton,
    val dialog: Dialog,
    val etGroupName: EditText,
) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Save is active only when the trimmed text is non-empty and the text differs from the current
     * name. Otherwise its listener is removed, so taps do nothing.
     */
    override fun afterTextChanged(editable: Editable) {
        if (editable.toString() != groupName && editable.toString().trim().isNotEmpty()) {
            btnSave.setTextColor(activity.resources.getColor(R.color.colorPrimary))
            btnSave.setOnClickListener(GroupNameSaveClickListener(this))
        } else {
            btnSave.setTextColor(activity.resources.getColor(R.color.gray_dark))
            btnSave.setOnClickListener(null)
        }
    }
}
