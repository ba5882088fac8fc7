/*
 * Provides a dialog click listener whose onClick does nothing.
 */
package com.belrolin.mvp.activity

import android.content.DialogInterface

internal object MainActivityOldDirectFileShare2 : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {

    }
}
