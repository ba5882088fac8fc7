/*
 * Closes the rename dialog and toggles the soft keyboard, then sends the activity the typed name,
 * trimmed of spaces and control characters at both ends.
 */
package com.belrolin.mvp.activity

import android.view.View

import com.belrolin.mvp.util.KeyboardUtil

class GroupNameSaveClickListener(
    private val watcher: GroupNameTextWatcher,
) : View.OnClickListener {
    override fun onClick(view: View) {
        watcher.dialog.dismiss()

        KeyboardUtil.toggleKeyboardVisibility(watcher.activity)
        watcher.activity.editGroupName(watcher.etGroupName.text.toString().trim { it <= ' ' })
    }
}
