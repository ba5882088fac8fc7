/*
 * Dialog click handler that does nothing for any button pressed.
 */
package com.belrolin.mvp.activity

import android.content.DialogInterface

internal object DirectFileShareDialogListener : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
  }
}
