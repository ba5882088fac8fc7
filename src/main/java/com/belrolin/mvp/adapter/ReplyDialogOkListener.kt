/*
 * Empty button handler; the AlertDialog still closes itself on press.
 */
package com.belrolin.mvp.adapter

import android.content.DialogInterface

internal object ReplyDialogOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
